#!/bin/bash
# Builds both plug-ins and starts the Eclipse IDE workbench with them installed.
# Uses $DISPLAY when it is set, else a virtual display (Xvfb). Extra arguments go to workbench/run.sh.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
if [ -n "${DISPLAY:-}" ]; then exec workbench/run.sh "$@"; fi
exec xvfb-run -a -s "-screen 0 1600x1000x24" workbench/run.sh "$@"
