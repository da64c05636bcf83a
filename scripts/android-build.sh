#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) with "main" or "test" and the AARs of that scope.
# Unpacks each AAR into target/aars/<name>/ and its classes.jar into target/classes (main) or
# target/test-classes (test). For main it then makes R and target/resources.ap_ with Debian's aapt,
# and writes the file through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
scope=$1; shift
classes=$top/target/classes
[ "$scope" = test ] && classes=$top/target/test-classes
mkdir -p "$classes" "$top/target/aars"
res=() packages=()
for aar in "$@"; do
  dir=$top/target/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
[ "$scope" = main ] || exit 0
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$extra"
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.jalleza.ssdptestr
END
