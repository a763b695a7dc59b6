#!/usr/bin/env bash
# Builds the stand-ins into the build folder: the TWAIN surrogate stand-in where TwainManager starts
# it, <target>/tmp\Morena7TwainApplication.exe (a backslash in the file name), and the native bridge
# stand-in <target>/stubs/libimaging.so, which Manager loads.
# Usage: build.sh <target folder> [<JDK folder, for jni.h>]
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
target=$1
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
flags="-std=c99 -D_DEFAULT_SOURCE -O2 -Wall"
mkdir -p "$target/tmp" "$target/stubs"
gcc $flags -o "$target/tmp\\Morena7TwainApplication.exe" "$stubs/twain/surrogate.c" "$stubs/common/stub.c"
gcc $flags -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/stubs/libimaging.so" \
	"$stubs"/native/*.c "$stubs/common/stub.c"
