#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and links
# all resources with Debian's aapt into target/app.ap_, the APK that Robolectric reads.
set -e
cd target
CAP=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p classes test-classes/com/android/tools assets generated-sources/r
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  pkgs+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
  if [ -d "$dir/res" ]; then
    # aapt knows neither the <id> tag nor android:lStar, which framework-res.apk (API 29) lacks.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r ../src/main/assets/. $CAP/assets/. assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S $CAP/res "${res[@]}" \
  -A assets -J generated-sources/r -F app.ap_ --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.ap_" \
  > test-classes/com/android/tools/test_config.properties
# The key and certificate of the print queue stand-in (stubs/server), which the tests' JVM trusts.
[ -f queue.p12 ] || keytool -genkeypair -alias queue -keyalg RSA -dname CN=localhost -validity 3650 \
  -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore queue.p12 -storepass changeit -keypass changeit
