#!/bin/bash
# Starts the app: MainActivity under Robolectric; prints the first screen's text and, where
# Robolectric's native graphics run (Linux x86_64), writes target/start/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
test=StartApp
[ "$(uname -m)" = x86_64 ] && test=StartAppScreenshot
mvn -B -q test -Dtest=$test -Dsurefire.failIfNoSpecifiedTests=false "$@"
