#!/bin/sh
# Build step run by Maven (generate-sources): compiles each C file of the native stand-ins into
# lib<name>.so. Usage: native.sh <source dir> <output dir> <java home>
set -e
mkdir -p "$2"
for c in "$1"/*.c; do
  gcc -shared -fPIC -O2 -I"$3/include" -I"$3/include/linux" -o "$2/lib$(basename "$c" .c).so" "$c"
done
