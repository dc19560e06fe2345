#!/usr/bin/env bash
# Stand-in TLS material: makes, at run time, a self-signed certificate for the hosts the app names
# (server.p12, used by the stand-in server) and a trust store holding it (trust.p12, given to the JVM).
set -eu
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
hosts=$(awk '!/^#/ && NF {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$(dirname "$0")/hosts")
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=standin -ext "SAN=$hosts" -storetype PKCS12 \
    -keystore "$dir/server.p12" -storepass standin -keypass standin
keytool -exportcert -noprompt -alias standin -keystore "$dir/server.p12" -storepass standin \
    -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass standin
