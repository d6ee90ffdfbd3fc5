#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the AndroidX AARs' classes on the class path (target/classes),
# links src/main/res with the AARs' res using Debian's aapt, generates R (app R in io.nekohasekai.sfa and one
# per library package) and writes the resources apk and test_config.properties that Robolectric reads.
set -euo pipefail
TARGET=target
UNPACKED=$TARGET/aar-unpacked
R_SOURCES=$TARGET/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$UNPACKED" "$R_SOURCES"
mkdir -p "$UNPACKED" "$R_SOURCES" "$TARGET/classes" "$TARGET/extra-res/values" "$TARGET/test-classes/com/android/tools"
# framework-res is API 29 and has no android:lStar; androidx.core's styleable gets a local attr instead.
echo '<resources><attr name="lStar" format="float"/></resources>' > "$TARGET/extra-res/values/attrs.xml"
res=()
packages=()
for aar in "$TARGET"/aars/*.aar; do
  d="$UNPACKED/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$TARGET/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> and does not know android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e 's/name="android:lStar"/name="lStar"/g' \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res[@]}" -S "$TARGET/extra-res" \
  -J "$R_SOURCES" --custom-package io.nekohasekai.sfa --extra-packages "$extra" -F "$TARGET/resources.ap_"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$TARGET/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=io.nekohasekai.sfa
PROPS
