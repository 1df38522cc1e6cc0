#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes for javac and the tests, and links the app's, Capacitor's and every AAR's
# resources and assets into target/app.ap_ with Debian's aapt, generating the R classes of Capacitor and of
# each AAR's package (the app keeps its hand-written R). Robolectric reads the apk through test_config.properties.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name="…"/> element.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp -r src/main/assets/. "$cap/assets/." "$t/assets"
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -F "$t/lstar.apk"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I "$framework" -I "$t/lstar.apk" -F "$t/app.ap_" -m -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2> >(grep -v 'ResourceType W' >&2)
echo "android_resource_apk=$PWD/$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
