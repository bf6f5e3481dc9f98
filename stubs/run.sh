#!/usr/bin/env bash
# Runs one of the programs against the stand-ins in stubs/ (not part of the product):
#   stubs/run.sh <served folder> <java options and main class, as after "java">
# Starts the HTTPS stand-in (StubServer.java) over the served folder unless one already listens on
# 443, and stops it again afterwards; hands the program the hosts file, the stand-in's truststore
# and the desktop stand-in (target/stub-desktop, built by mvn package).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
served=$(mkdir -p "$1" && cd "$1" && pwd)
shift

server_pid=
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
	rm -f "$served/.server.log"
	java -Djdk.net.hosts.file="$here/hosts" "$here/StubServer.java" "$served" > "$served/.server.log" 2>&1 &
	server_pid=$!
	trap 'kill $server_pid 2>/dev/null; wait $server_pid 2>/dev/null' EXIT
	until grep -q "listening" "$served/.server.log" 2>/dev/null; do
		kill -0 $server_pid 2>/dev/null || { cat "$served/.server.log"; exit 1; }
		sleep 0.2
	done
fi

set +e
java --patch-module java.desktop="$here/../target/stub-desktop" \
	-Djdk.net.hosts.file="$here/hosts" \
	-Djavax.net.ssl.trustStore="$served/.tls/truststore.p12" \
	-Djavax.net.ssl.trustStorePassword=changeit \
	"$@"
code=$?
echo "exit code: $code"
exit $code
