#!/usr/bin/env bash
# Makes the backend stand-in's self-signed certificate for localhost (localhost.p12) and a trust store
# holding just that certificate (truststore.p12), once, in the folder given.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$dir/localhost.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias localhost -keystore "$dir/localhost.p12" -storepass changeit -file "$dir/localhost.cer"
keytool -importcert -alias localhost -file "$dir/localhost.cer" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit -noprompt
