#!/bin/bash
# Builds both plug-ins and runs all tests under a virtual display (Xvfb): the Surefire tests, then the
# workbench tests (tests/workbench), which run inside the started Eclipse IDE workbench.
set -e
cd "$(dirname "$0")"
XVFB=(xvfb-run -a -s "-screen 0 1600x1000x24")
"${XVFB[@]}" mvn -B package
rm -rf target/wbtest-run
RUN_DIR=$PWD/target/wbtest-run timeout 1200 "${XVFB[@]}" workbench/run.sh tests/workbench/target/org.welrano.wbtests-1.0.0.jar
