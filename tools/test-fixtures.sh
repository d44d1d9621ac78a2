#!/usr/bin/env bash
# Build step called by Maven (antrun) for the tests: a certificate for localhost and the code's own
# host names for stubs/server, a trust store holding it for the test JVM, a second certificate
# that nothing trusts (for a PBX host whose chain cannot be completed), and a hosts file that maps
# those names to this machine (JDK 17 reads -Djdk.net.hosts.file).
set -euo pipefail
out=$1/target/test-tls
names="localhost updates.example pbx-a.example pbx-b.example"
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
for store in server untrusted; do
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$store" \
    -ext "SAN=dns:${names// /,dns:},ip:127.0.0.1" -keystore "$out/$store.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
done
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit
echo "127.0.0.1 $names" > "$out/hosts"
