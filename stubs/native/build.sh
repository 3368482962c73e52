#!/bin/sh
# Stand-in build for the reader's native format library: compiles NativeFormats.c into
# <output dir>/libNativeFormats.so, which NativeFormats.initLibrary loads.
set -e
out="${1:?usage: build.sh OUTPUT_DIR}"
here="$(cd "$(dirname "$0")" && pwd)"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
	-o "$out/libNativeFormats.so" "$here/NativeFormats.c"
