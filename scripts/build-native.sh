#!/usr/bin/env bash
# Builds the JNI stand-in for libNskAlgo (stubs/native/nskalgo.c) into
# target/native/libNskAlgo.so, the library NskAlgoSdk loads with System.loadLibrary("NskAlgo").
# Run by the Maven build (exec-maven-plugin, generate-sources); surefire puts target/native on
# java.library.path. Before compiling it checks that every NskAlgo* value the C file defines
# equals the Java enum's (src/main/java/com/obrozo/AlgoSdk/*.java).
set -euo pipefail
cd "$(dirname "$0")/.."
SRC=stubs/native/nskalgo.c
OUT_DIR=target/native
OUT=$OUT_DIR/libNskAlgo.so

# The C constants must agree with the Java enums: NAME(value) in Java <-> #define NAME value in C.
fail=0
for java in src/main/java/com/obrozo/AlgoSdk/NskAlgoType.java \
            src/main/java/com/obrozo/AlgoSdk/NskAlgoDataType.java \
            src/main/java/com/obrozo/AlgoSdk/NskAlgoState.java \
            src/main/java/com/obrozo/AlgoSdk/NskAlgoBCQType.java; do
    while read -r name value; do
        cval=$(sed -n -E "s/^#define[[:space:]]+${name}[[:space:]]+([0-9xXa-fA-F]+).*/\1/p" "$SRC" | head -1)
        if [ -z "$cval" ]; then
            echo "build-native: $name ($value in $(basename "$java")) is missing from $SRC" >&2; fail=1
        elif [ $((cval)) -ne $((value)) ]; then
            echo "build-native: $name is $value in $(basename "$java") but $cval in $SRC" >&2; fail=1
        fi
    done < <(sed -n -E 's/^[[:space:]]*(NSK_ALGO_[A-Z0-9_]+)\(([0-9xXa-fA-F]+)\).*/\1 \2/p' "$java")
done
[ "$fail" -eq 0 ] || exit 1

# Up to date: nothing to do (keeps a library that a running JVM has mapped untouched).
if [ -f "$OUT" ] && [ "$OUT" -nt "$SRC" ] && [ "$OUT" -nt "$0" ]; then
    exit 0
fi

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "build-native: no jni.h under $JAVA_HOME/include" >&2; exit 1; }

mkdir -p "$OUT_DIR"
tmp=$(mktemp "$OUT_DIR/.libNskAlgo.XXXXXX")
trap 'rm -f "$tmp"' EXIT
gcc -std=c99 -Wall -Wextra -shared -fPIC -O2 -pthread \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    "$SRC" -o "$tmp" -lm
# Rename into place so a JVM that has the old library mapped keeps its copy intact.
chmod 755 "$tmp"
mv -f "$tmp" "$OUT"
trap - EXIT
echo "build-native: built $OUT ($(uname -m))"
