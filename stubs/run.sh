#!/bin/sh
# Runs the start (the stand-in client main) with the mod: stubs/run.sh [--gameDir DIR] [--frames N] ...
# Compiles first; under xvfb-run when there is no display.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
mvn -q -f "$root/pom.xml" compile
if [ ! "$root/target/classpath.txt" -nt "$root/pom.xml" ]; then
    mvn -q -f "$root/pom.xml" dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt"
fi
cp="$root/target/classes:$(cat "$root/target/classpath.txt")"
if [ -z "$DISPLAY" ]; then
    exec xvfb-run -a -s "-screen 0 1280x1024x24" java -cp "$cp" net.minecraft.client.main.Main "$@"
fi
exec java -cp "$cp" net.minecraft.client.main.Main "$@"
