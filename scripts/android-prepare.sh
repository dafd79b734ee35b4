#!/usr/bin/env bash
# The Android half of the Maven build (generate-sources), for a machine without the Android SDK:
#  1. the classes of every AAR that maven-dependency-plugin copied to target/aars go into target/classes,
#     which is on every later class path;
#  2. Debian's aapt v1 links src/main/res with the AARs' resources against framework-res.apk into
#     target/resources.ap_ (what Robolectric loads) and writes the R classes of the libraries.
# The committed R.java files stay the only R classes of their packages.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$target/aar"
rm -rf "$gen" && mkdir -p "$gen"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    # androidx.recyclerview's R is committed (src/main/java/androidx/recyclerview/R.java).
    if [ "$package" != "androidx.recyclerview" ]; then packages+=("$package"); fi
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I "$framework" \
  -F "$target/resources.ap_" \
  -J "$gen" \
  --extra-packages "$extra"

# aapt always writes the manifest package's R: the committed one stays the only one.
rm -rf "$gen/com/drarorix" "$gen/androidx/recyclerview"
