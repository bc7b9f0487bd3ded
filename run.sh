#!/bin/bash
# Builds the game and starts it in MicroEmulator's window (under xvfb-run when there is no display).
# Usage: ./run.sh [jad/online.jad | jad/demo.jad | jad/catalog.jad]
set -e
cd "$(dirname "$0")"
mvn -B -q compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=provided
CMD=(java -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main
     --resizableDevice 352 416 --propertiesjad "${1:-jad/game.jad}" unnamed.GameMidlet)
if [ -z "$DISPLAY" ]; then exec xvfb-run -a "${CMD[@]}"; else exec "${CMD[@]}"; fi
