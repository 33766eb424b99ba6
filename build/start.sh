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
# The stub directory provider: the same host over https on localhost, with its test certificate.
exec {directory}< <(exec java stubs/StaticHost.java serve stubs/discovery 0 stubs/localhost.p12)
directory_pid=$!
trap 'kill $host_pid $directory_pid 2>/dev/null' EXIT
read -r _ port <&"$host"
read -r _ directory_port <&"$directory"
# The stub naming service (BSN) holds the names claimed in the run; it stops with this command too.
exec {naming}< <(exec java stubs/BsnNamingHost.java 0)
naming_pid=$!
read -r _ naming_port <&"$naming"
# The stub push gateway takes the push registrations and logs them here; START_PUSH_LEASE is how
# many seconds a registration stands before the gateway revokes it (default: a day).
exec {gateway}< <(exec java stubs/PushGateway.java serve 0 ${START_PUSH_LEASE:-86400})
gateway_pid=$!
read -r _ push_port <&"$gateway"
# The stand-in Nostr relay (stubs/nostr-relay) carries messages; it stops with this command too.
[ -d stubs/nostr-relay/node_modules ] || npm ci --prefix stubs/nostr-relay --no-audit --no-fund >&2
exec {relay}< <(exec node stubs/nostr-relay/relay.js 0)
relay_pid=$!
read -r _ relay_port <&"$relay"
# The stub enforcement backend answers the gate checks (START_BANNED_RELEASES: releases it bans,
# comma separated) and the stub moderation authority lists two authorities, telling the backend of
# the cases it opens (START_AUTHORITY_UNAVAILABLE=N: it answers its first N registrations as out of
# reach); both stop with this command.
exec {enforcement}< <(exec java stubs/EnforcementBackend.java serve 0 "${START_BANNED_RELEASES:-}")
enforcement_pid=$!
trap 'kill $host_pid $directory_pid $naming_pid $gateway_pid $relay_pid $enforcement_pid $authority_pid 2>/dev/null' EXIT
read -r _ enforcement_port <&"$enforcement"
exec {authority}< <(exec java stubs/ModerationAuthority.java serve 0 "http://127.0.0.1:$enforcement_port/v1" "${START_AUTHORITY_UNAVAILABLE:-0}")
authority_pid=$!
read -r _ authority_port <&"$authority"
# The stand-in relayer (and chain) anchors group commitments, on the two ports the signed relayer
# catalog names; it stops with this command too.
exec {relayer}< <(exec java stubs/Relayer.java 18081 18082)
relayer_pid=$!
trap 'kill $host_pid $directory_pid $naming_pid $gateway_pid $relay_pid $enforcement_pid $authority_pid $relayer_pid 2>/dev/null' EXIT
read -r _ <&"$relayer"
read -r _ <&"$relayer"
# The stand-in media server (Blossom) holds the run's photos, videos and voice notes (START_MEDIA_HOLD: for that
# many seconds only); it stops with this command too.
exec {media}< <(exec java stubs/BlossomServer.java 0 "${START_MEDIA_HOLD:-}")
media_pid=$!
trap 'kill $host_pid $directory_pid $naming_pid $gateway_pid $relay_pid $enforcement_pid $authority_pid $relayer_pid $media_pid 2>/dev/null' EXIT
read -r _ media_port <&"$media"
# The stub backup vendor (seat storage.backup) keeps the run's snapshots in memory and logs what it
# stores and erases; the setting onym.backup.url points the directory's vendor at it.
exec {backup}< <(exec java stubs/BackupVendor.java stubs/backup/terms.json 0)
backup_pid=$!
trap 'kill $host_pid $directory_pid $naming_pid $gateway_pid $relay_pid $enforcement_pid $authority_pid $relayer_pid $media_pid $backup_pid 2>/dev/null' EXIT
read -r _ backup_port <&"$backup"
mvn -B -q test -Dtest=$test -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.actions=$actions" \
    "-Donym.contracts.url=http://127.0.0.1:$port/contracts/releases/latest/download/contracts.json" \
    "-Donym.naming.url=http://127.0.0.1:$naming_port" \
    "-Donym.relayers.url=http://127.0.0.1:$port/${START_RELAYERS:-relayer/releases/latest/download}/relayers.json" \
    "-Donym.nostr.relays=ws://127.0.0.1:$relay_port" "-Dstart.relay.pid=$relay_pid" \
    "-Donym.push.url=http://127.0.0.1:$push_port" \
    "-Donym.enforcement.url=${START_ENFORCEMENT_URL:-http://127.0.0.1:$enforcement_port/v1}" \
    "-Donym.moderation.authorities.url=http://127.0.0.1:$authority_port/authorities.json" \
    "-Donym.downloads.trustedKeys=$(java stubs/StaticHost.java pubkey stubs/test-signing-key.hex)" \
    "-Donym.discovery.url=https://localhost:$directory_port/provider.json" \
    "-Donym.discovery.key=$(java stubs/StaticHost.java pubkey stubs/discovery-signing-key.hex)" \
    "-Donym.blossom.url=https://localhost:$media_port" \
    "-Donym.backup.url=http://127.0.0.1:$backup_port" \
    "-Dstart.onboarded=${START_ONBOARDED:-0}"
