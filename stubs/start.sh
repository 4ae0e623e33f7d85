#!/usr/bin/env bash
# Starts the mod in the stand-in launcher (the host's part) beside the stand-in DalreTor account service (which is also the Mojang session
# server's and the licence service's stand-in). The launcher reads actions from standard input (see stubs/src/main/java/standin/launcher/Launcher.java).
# The service's log goes to run/service.log, its state (devices, backups, archives) to run/service-state.json; the mod's config folder is run/config.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
[ -f 001_app/target/classpath.txt ] || mvn -q -B -ntp install -DskipTests >&2
CP="001_app/target/classes:$(cat 001_app/target/classpath.txt)"
PORT=${DALRETOR_PORT:-8765}
mkdir -p run
"$JAVA_HOME/bin/java" -cp "$CP" standin.service.AccountService "$PORT" run/service-state.json > run/service.log 2>&1 & SERVICE=$!
trap 'kill $SERVICE 2>/dev/null; wait $SERVICE 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q "127.0.0.1" run/service.log 2>/dev/null && break; sleep 0.1; done
"$JAVA_HOME/bin/java" -Ddalretor.accounts.url=http://127.0.0.1:$PORT -Dminecraft.sessionserver.url=http://127.0.0.1:$PORT \
  -Dfabric.configDir=run/config -cp "$CP" standin.launcher.Launcher
