#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the support library AARs onto the class path,
# makes R for the app and each library package with aapt, and builds the JNI library blfhelper.
# Usage: android-prep.sh <target dir> <framework-res.apk> <java.home>
set -euo pipefail
target=$1 framework=$2 java_home=$3
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/native"

# unpack <aar folder> <classes dir>: prints "<res dir> <package>" of each AAR that has resources
unpack() {
  local aar dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      echo "$dir/res $(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
  done
}

unpack "$target/test-aars" "$target/test-aar-classes" > /dev/null
libs=$target/aar-res.txt
unpack "$target/aars" "$target/classes" > "$libs"
res_args=() packages=()
while read -r res package; do
  res_args+=(-S "$res")
  packages+=("$package")
done < "$libs"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libblfhelper.so" stubs/native/blfhelper.c
