#!/usr/bin/env bash
# Copies src/main/java into BUILDDIR/app-src, less the first-commit files listed in build-excluded.txt
# (files not yet in the build; one path a line, relative to the project; # starts a comment).
# usage: app-sources.sh BASEDIR BUILDDIR
set -euo pipefail
BASE=$1; OUT=$2/app-src
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/build-excluded.txt" | while IFS= read -r f; do
  [ -n "$f" ] && rm -f "$OUT/${f#src/main/java/}"
done
exit 0
