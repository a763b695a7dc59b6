#!/usr/bin/env bash
# Builds the stand-ins into the build folder: the TWAIN surrogate stand-in where TwainManager starts
# it, <target>/tmp\Morena7TwainApplication.exe (a backslash in the file name).
# Usage: build.sh <target folder>
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
target=$1
mkdir -p "$target/tmp"
gcc -std=c99 -D_POSIX_C_SOURCE=200809L -O2 -Wall -o "$target/tmp\\Morena7TwainApplication.exe" \
	"$stubs/twain/surrogate.c" "$stubs/common/stub.c"
