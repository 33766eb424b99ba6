#!/bin/bash
# Starts the app: MainActivity under Robolectric; prints the first screen's text, then does each
# action given as an argument (tap:<text>, tag:<test tag>, type:<test tag>=<text>, see:<text>,
# back, fingerprint) and prints the screen after it. Where Robolectric's native graphics run (Linux x86_64),
# writes the last screen to target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
test=StartApp
[ "$(uname -m)" = x86_64 ] && test=StartAppScreenshot
actions=$(printf '%s;;' "$@")
# The stub download host serves the contracts manifest and the signed relayer catalog; it stops
# with this command. START_RELAYERS picks another catalog folder there (tampered, unsigned).
exec {host}< <(exec java stubs/StaticHost.java serve stubs/downloads 0)
host_pid=$!
# The stand-in Nostr relay (stubs/nostr-relay) carries messages; it stops with this command too.
exec {relay}< <(exec node stubs/nostr-relay/relay.js 0)
relay_pid=$!
trap 'kill $host_pid $relay_pid 2>/dev/null' EXIT
read -r _ port <&"$host"
read -r _ relay_port <&"$relay"
mvn -B -q test -Dtest=$test -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.actions=$actions" \
    "-Donym.contracts.url=http://127.0.0.1:$port/contracts/releases/latest/download/contracts.json" \
    "-Donym.relayers.url=http://127.0.0.1:$port/${START_RELAYERS:-relayer/releases/latest/download}/relayers.json" \
    "-Donym.nostr.relays=ws://127.0.0.1:$relay_port" \
    "-Donym.downloads.trustedKeys=$(java stubs/StaticHost.java pubkey stubs/test-signing-key.hex)"
