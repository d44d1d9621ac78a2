#!/usr/bin/env bash
# Build step called by Maven (antrun): unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path (target/classes, test ones in target/aar-test-classes), makes R.java
# for the app and every library package with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
base=$1
framework=$2
target=$base/target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/aar-test-classes" "$target/generated-sources/aapt" \
  "$target/assets" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  packages+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$dir/res")
  fi
done
for aar in "$target"/aar-test-files/*.aar; do
  dir=$target/aar/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/aar-test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
# The API 29 framework that aapt links against has no "microphone" service type (API 30).
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="microphone"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resources[@]}" -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# androidx.core reads ColorStateListItem_android_lStar: give it the index of the app-side lStar.
core_r=$target/generated-sources/aapt/androidx/core/R.java
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=uk.solbenor.android
PROPS
