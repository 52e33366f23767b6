#!/usr/bin/env bash
# Start command: builds the app, starts the stub servers (stubs/server) and runs the manifest's launcher
# activity in its host, Robolectric, with the real Application class (src/test/java/testsupport/AppHost.java).
# Each argument is a step done on the screen after start: click:<view id>, tap:<shown text>,
# type:<view id>=<text>, grant (the asked permissions), location:<lat>,<lon>[,<altitude>], back,
# pick:<image file>, scan:<text>, notification:[<title>/]<button text>. After each step the texts on the screen and the
# notifications are printed; the last screen is written to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
export MEDRICS_API_KEY=${MEDRICS_API_KEY:-$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n')}
mvn -q -B test-compile
java -cp target/test-classes stubs.server.StubServer > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 3
steps=$(IFS="|"; echo "$*")
mvn -q -B surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "-Dapp.steps=$steps" 2>&1 \
  | grep --line-buffered -v '^\(WARNING\|\[INFO\]\|\[Robolectric\]\)\|Invalid ID 0x00000000\.\|^Intent = .*Matching wrappers' || true
echo "--- stub server log (target/stub-server.log):"
cat target/stub-server.log
