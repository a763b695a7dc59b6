#!/usr/bin/env bash
# Runs the example on the stand-ins: bash example/scan.sh [twain] [resolution]
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/stubs/libimaging.so ] || [ ! -d target/classes/eu ]; then
	mvn -q -B -DskipTests package
fi
export STUB_DEVICES=${STUB_DEVICES:-$PWD/stubs/devices.txt}
exec java -Djava.library.path=target/stubs -Djava.io.tmpdir=target/tmp -cp target/classes example/Scan.java "$@"
