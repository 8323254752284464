#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path (target/classes), links the
# app's, Capacitor's and the AARs' resources with aapt, and merges the assets for Robolectric.
set -euo pipefail
cap=node_modules/@capacitor
res=(-S src/main/res -S $cap/android/capacitor/src/main/res -S $cap/splash-screen/android/src/main/res)
pkgs=com.capacitorjs.plugins.splashscreen
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  # aapt v1 reads no v31 values and ids only in their <item type="id"> form
  rm -rf "$d/res/values-v31"
  find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -rf target/assets && mkdir target/assets
cp -r src/main/assets/. $cap/android/capacitor/src/main/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets -F target/resources.ap_ \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs"
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.draradex.app
EOF
