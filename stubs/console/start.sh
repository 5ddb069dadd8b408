#!/bin/bash
# Starts the console stand-in (ConsoleServer.java, a plain stand-in for the cloud console; not
# the real thing) in the background and waits until it answers.
#   bash stubs/console/start.sh DIR
# DIR gets: server.p12 (its self-signed key), trust.p12 (the certificate, password changeit,
# for -Djavax.net.ssl.trustStore), hosts (for -Djdk.net.hosts.file), console.log and pid.
# The server exits by itself when the process that ran this script ends.
set -e
DIR=${1:?usage: start.sh DIR}
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)

if [ ! -f "$DIR/server.p12" ]; then
	rm -f "$DIR/trust.p12"
	keytool -genkeypair -alias console -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
		-ext SAN=dns:portal.example,dns:service.example,dns:localhost,ip:127.0.0.1 \
		-storetype PKCS12 -keystore "$DIR/server.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$DIR/trust.p12" ]; then
	keytool -exportcert -rfc -alias console -keystore "$DIR/server.p12" -storepass changeit -file "$DIR/server.cer"
	keytool -importcert -noprompt -alias console -file "$DIR/server.cer" \
		-storetype PKCS12 -keystore "$DIR/trust.p12" -storepass changeit
fi
echo "127.0.0.1 portal.example service.example localhost" > "$DIR/hosts"

# A server left from an earlier run
if [ -f "$DIR/pid" ]; then
	OLD=$(cat "$DIR/pid")
	if grep -q ConsoleServer "/proc/$OLD/cmdline" 2>/dev/null; then
		kill "$OLD"
		for _ in $(seq 50); do [ -d "/proc/$OLD" ] || break; sleep 0.1; done
	fi
	rm -f "$DIR/pid"
fi

nohup java "$HERE/ConsoleServer.java" "$HERE/console-data.json" "$DIR/server.p12" "$PPID" < /dev/null > "$DIR/console.log" 2>&1 &
PID=$!
echo "$PID" > "$DIR/pid"

# Wait (at most 30 s) until it says it is ready, then until its HTTP port answers
for _ in $(seq 300); do
	if ! kill -0 "$PID" 2>/dev/null; then
		echo "console stand-in did not start, see $DIR/console.log:" >&2
		cat "$DIR/console.log" >&2
		exit 1
	fi
	if grep -q '^ready' "$DIR/console.log" && (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; then
		exit 0
	fi
	sleep 0.1
done
echo "console stand-in did not answer within 30 s, see $DIR/console.log" >&2
exit 1
