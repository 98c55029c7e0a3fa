#!/usr/bin/env bash
# Starts the program with the two stand-ins of this folder: first the server stand-in on
# 127.0.0.1 (port STUB_PORT, 8080 by default), then the program through the Java Web Start
# stand-in, whose code base points at that server. The server stops when the program ends.
set -eu
cd "$(dirname "$0")/.."
port=${STUB_PORT:-8080}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -Dstub.port="$port" -cp "$cp" stubs.ServerStandIn &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
java -Djnlp.codebase="http://127.0.0.1:$port/www/applets/" -cp "$cp" stubs.WebStartStandIn "$@"
