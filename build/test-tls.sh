#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-test-resources) as:
#   bash build/test-tls.sh <dir> <hosts file>
# Makes the keystores of the local HTTPS stand-in (again when the hosts file is newer):
#   <dir>/server.p12      PKCS12, alias "standin": self-signed RSA key + certificate whose
#                         subjectAltName lists every name of <hosts file> (+ ip:127.0.0.1)
#   <dir>/truststore.p12  PKCS12 holding only that certificate (trustedCertEntry); surefire
#                         passes it as -Djavax.net.ssl.trustStore
#   <dir>/standin.pem     the certificate (for curl --cacert)
# Password of both stores: changeit.
set -euo pipefail
dir=$1; hosts=$2
pass=changeit
if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && [ "$dir/server.p12" -nt "$hosts" ]; then
  exit 0
fi
# every host name of the hosts file (columns 2..n, comments dropped), as dns:NAME
sans=$(sed 's/#.*//' "$hosts" | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd, -)
sans="$sans,ip:127.0.0.1"
rm -rf "$dir"; mkdir -p "$dir"
log="$dir/keytool.log"
{
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.twitter.com, O=Local test stand-in" -ext "san=$sans" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" &&
  keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/standin.pem" &&
  keytool -importcert -noprompt -alias standin -file "$dir/standin.pem" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
} >"$log" 2>&1 || { cat "$log" >&2; rm -f "$dir/server.p12" "$dir/truststore.p12"; exit 1; }
