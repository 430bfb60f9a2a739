#!/bin/bash
# Stand-in TLS and name setup for the stub servers: a self-signed key for api.streamhost.example
# and cdn.streamhost.example, a trust store holding its certificate, and a hosts file that maps
# both names to this machine (read by the JVM through -Djdk.net.hosts.file).
set -e
out=target/stubs
mkdir -p "$out"
printf '127.0.0.1 api.streamhost.example cdn.streamhost.example\n' > "$out/hosts"
[ -f "$out/trust.p12" ] && exit 0
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=streamhost.example \
  -ext SAN=dns:api.streamhost.example,dns:cdn.streamhost.example
keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias stub -file "$out/stub.crt"
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -file "$out/stub.crt"
