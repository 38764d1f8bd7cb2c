#!/bin/bash
# Builds both plug-ins and runs all tests under a virtual display (Xvfb).
set -e
cd "$(dirname "$0")"
xvfb-run -a -s "-screen 0 1600x1000x24" mvn -B package
