#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries (classes onto the class
# path, resources for aapt), generates R with Debian's aapt and OrbitPbApi with protoc, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=${1:-target}
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/generated-sources/proto $T/test-config/com/android/tools
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$T/classes
    case "$name" in androidx.test.*) out=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
protoc --proto_path=src/main/proto --java_out=$T/generated-sources/proto src/main/proto/*.proto
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivirel.orbitsmarthome
PROPS
