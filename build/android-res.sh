#!/usr/bin/env bash
# Run by Maven with the resolved AARs: their classes go to target/classes, their resources with
# src/main/res through Debian's aapt into R.java and the APK that Robolectric loads.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools
res=()
packages=(com.norrilin.acuantcamera sdk.core.facecapture)
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name="x"/>, and Debian's framework has no android:lStar (API 31).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
      -e 's|<attr name="android:lStar"/>||' {} +
    res+=(-S "$d/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1))
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/aar -F $t/resources.apk
# Debian's aapt writes one R.java without its package folder: each package gets a copy.
for p in "${packages[@]}"; do
  mkdir -p $t/generated-sources/r/${p//.//}
  sed "s/^package .*;/package $p;/" $t/aar/R.java > $t/generated-sources/r/${p//.//}/R.java
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.norrilin.acuantcamera\n' \
  "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
