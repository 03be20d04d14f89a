#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) as:
#   bash build/android-res.sh <basedir> <build dir> <app R package>
# 1. unzips every AAR that maven-dependency-plugin copied into <build>/aar-files
#    into <build>/aar/<groupId>.<artifactId>/ and its classes.jar (+ libs/*.jar)
#    into <build>/classes, so javac and the tests see the AAR classes;
# 2. unzips every apklib (also copied to <build>/aar-files) into <build>/apklib/<g>.<a>/
#    and copies its src/ into <build>/generated-sources/apklib (a source root, see pom);
# 3. runs Debian's aapt over src/main/res plus every AAR's and apklib's res/ to write
#    R.java (app package + each AAR package whose classes use its own R + every apklib
#    package) into <build>/generated-sources/r and the binary resources to <build>/resources.ap_.
set -euo pipefail
base=$1; build=$2; rpkg=$3
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$build/aar" "$build/apklib" "$build/generated-sources/r" "$build/generated-sources/apklib"
mkdir -p "$build/aar" "$build/apklib" "$build/classes" "$build/generated-sources/r" "$build/generated-sources/apklib"

res_args=(); asset_args=(); pkgs=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
for aar in "$build"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  dir="$build/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then asset_args+=(-A "$dir/assets"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the library's compiled code reads <pkg>.R: aapt must generate that R too
  # (grep -c, not grep -q: -q would stop reading, unzip gets SIGPIPE and pipefail fails the test)
  if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
    pkgs+=("$pkg")
  fi
done

# apklibs (Android Maven Plugin format): AndroidManifest.xml, src/, res/, maybe assets/ and libs/
for apklib in "$build"/aar-files/*.apklib; do
  [ -e "$apklib" ] || continue
  dir="$build/apklib/$(basename "$apklib" .apklib)"
  unzip -qo "$apklib" -d "$dir"
  [ -d "$dir/src" ] && cp -r "$dir/src/." "$build/generated-sources/apklib/"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then asset_args+=(-A "$dir/assets"); fi
  # its sources use <pkg>.R, so aapt must always write that R
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  --custom-package "$rpkg" "${extra[@]}" \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_" 2>"$build/aapt.log" || { cat "$build/aapt.log" >&2; exit 1; }
# ABS's 9-patch PNGs make libpng print "iCCP: known incorrect sRGB profile" (harmless); show anything else
grep -v 'libpng warning: iCCP: known incorrect sRGB profile' "$build/aapt.log" >&2 || true
