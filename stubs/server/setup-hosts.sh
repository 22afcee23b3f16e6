#!/usr/bin/env bash
# Stand-in setup for the replacement server (stubs/server): points the app's server host names at
# this machine in /etc/hosts and makes a self-signed certificate for them with keytool
# (target/stub-server.p12 for the server, target/stub-truststore.p12 for the app's JVM).
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
names="account.cyvarel.example pay.cyvarel.example achievement.cyvarel.example www.startup-service.example www.data-server.example clinic-directory.example www.monitor-host.example
training.example telemetry.example vendor.example manuals.example server.vendor.example signals.vendor.example
monitor-link.example www.training-portal.example"
missing=""
for n in $names; do
  grep -Eq "^[[:space:]]*127\.0\.0\.1([[:space:]].*)?[[:space:]]$n([[:space:]]|$)" /etc/hosts || missing="$missing $n"
done
if [ -n "$missing" ]; then
  echo "127.0.0.1$missing" >> /etc/hosts || echo "setup-hosts: cannot write /etc/hosts; add: 127.0.0.1$missing" >&2
fi
t=$root/target
mkdir -p "$t"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
# A certificate made for another list of names is made anew.
if [ ! -f "$t/stub-truststore.p12" ] || [ "$(cat "$t/stub-server.names" 2>/dev/null)" != "$san" ]; then
  rm -f "$t/stub-server.p12" "$t/stub-server.cer" "$t/stub-truststore.p12"
  keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
    -ext "SAN=${san%,}" -keystore "$t/stub-server.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
  keytool -exportcert -alias stub-server -keystore "$t/stub-server.p12" -storepass stubpass -file "$t/stub-server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub-server -file "$t/stub-server.cer" -keystore "$t/stub-truststore.p12" \
    -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
  echo "$san" > "$t/stub-server.names"
fi
