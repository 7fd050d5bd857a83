#!/usr/bin/env bash
# Called by Maven with the resolved AARs: puts their classes on the class path (target/classes),
# links their resources with src/main/res through Debian's aapt into R.java and the resource APK,
# and points Robolectric at that APK.
set -e
t=target
rm -rf $t/aar
rm -rf $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools
res=()
packages=(com.norrilin.acuantcamera sdk.core.facecapture)
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name="x"/> tags, and Debian's framework has no android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
      -e 's|<attr name="android:lStar"/>||' {} +
    res+=(-S "$d/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1))
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/aar -F $t/resources.apk
# Debian's aapt writes one R.java without its package folder: give each package its copy.
for p in "${packages[@]}"; do
  mkdir -p $t/generated-sources/r/${p//.//}
  sed "s/^package .*;/package $p;/" $t/aar/R.java > $t/generated-sources/r/${p//.//}/R.java
done
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norrilin.acuantcamera
PROPS
