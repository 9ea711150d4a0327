#!/usr/bin/env bash
# Starts the program: builds it if needed (Maven), starts the MOCA cloud stand-in (stubs/cloud) on the
# address src/main/assets/MOCA.properties names, runs the app under Robolectric (start/java: AppHost) and
# stops the stand-in at the end. The app's log and the stand-in's lines go to stdout.
# Usage: ./start.sh [Maven options, e.g. -o]
#   BUILD_DIR      Maven's build directory (default target/)
#   START_SECONDS  how long the user stays in the app before leaving it (default 25)
set -euo pipefail
cd "$(dirname "$0")"
build=$(realpath -m "${BUILD_DIR:-target}")
port=8765

echo "[start] building into $build"
mkdir -p "$build"
if ! mvn -B -ntp -q -Dbuild.dir="$build" "$@" test-compile dependency:build-classpath \
        -Dmdep.outputFile="$build/start.classpath" \
        > "$build/start-build.log" 2>&1; then
    cat "$build/start-build.log"
    exit 1
fi
# The test class path, as surefire has it (the AARs' classes are unpacked into $build/classes).
cp="$build/test-classes:$build/classes:$(tr ':' '\n' < "$build/start.classpath" | grep -v '\.aar$' | paste -sd:)"

if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "[start] port $port is in use: stop what holds it first" >&2
    exit 1
fi
java -cp "$cp" moca.cloud.CloudServer --port "$port" --key redgol-app-key --secret redgol-app-secret \
    --proximity stubs/cloud/proximity.json &
cloud=$!
trap 'kill "$cloud" 2>/dev/null; wait "$cloud" 2>/dev/null || true' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    kill -0 "$cloud" 2>/dev/null || { echo "[start] the cloud stand-in did not start" >&2; exit 1; }
    sleep 0.2
done

java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
    com.elnoro.redgol.start.AppHost "${START_SECONDS:-25}"
