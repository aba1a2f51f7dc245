#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (their classes into target/classes),
# then links the app's resources with theirs through Debian's aapt: R classes with final ids
# for the app (com.selneria.jetaudioplut) and for each AAR's package, plus the resource APK
# and the test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "aapt.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/aar-x"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  x="$t/aar-x/$name"
  if [ ! -d "$x" ] || [ "$aar" -nt "$x" ]; then
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$t/classes" -x 'META-INF/*'
  fi
  [ -d "$x/res" ] && res+=(-S "$x/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I "$fw" \
  ${extra:+--extra-packages "$extra"} \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.selneria.jetaudioplut
PROPS
