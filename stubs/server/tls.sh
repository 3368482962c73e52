#!/bin/sh
# Stand-in for the app's backend: writes into OUTPUT_DIR the key store of its self-signed TLS certificate
# (server.p12, also the run's trust store) for every host the app names, and the hosts file that points them at
# the loopback address (used through -Djdk.net.hosts.file).
set -e
out="${1:?usage: tls.sh OUTPUT_DIR}"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
hosts="server.app-backend.example server.reader.example server.readerapp.example server.bookapp.example
dy.bookapp.example policy.example policy-host.example server.policy-host.example update.server.example
files.readhub.example audio.reader.example audio.example download.example models-download.example"
mkdir -p "$out"
san=""
for h in $hosts; do san="$san${san:+,}dns:$h"; done
rm -f "$out/server.p12"
"$keytool" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass stand-in -alias stub \
	-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=server.app-backend.example" -ext "SAN=$san" 2>/dev/null
echo "127.0.0.1 localhost" $hosts > "$out/hosts"
