#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the unpacked AARs' classes on the class path, makes R for
# the app and for each library package with Debian's aapt, and the resource package Robolectric loads.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}/
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  dest=$t/classes
  case "$d" in *.monitor/|*.tracing/|*.espresso-idling-resource/) dest=$t/test-classes;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$dest"
  done
  [ -d "$d"res ] && res+=(-S "$d"res)
  p=$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | cut -d'"' -f2)
  [ -d "$d"res ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The committed src/main/java/com/belroria/Manifest.java is this class
rm -f $t/generated-sources/r/com/belroria/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belroria
EOF
