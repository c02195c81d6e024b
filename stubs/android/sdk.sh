#!/usr/bin/env bash
# Lays out the Android part of the stand-in SDK (see README): aapt, dx.jar, the app entry and
# captive runtime resources, android-res.jar, runtimeClasses.jar and the device runtime Runtime.apk.
# Usage: sdk.sh <sdk-dir> <target-dir>
set -euo pipefail
sdk=$1
target=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
apk=$target/classes/com/adobe/air/apk
bin=$sdk/lib/android/bin
lib=$sdk/lib/android/lib
res=$lib/resources
rm -rf "$sdk/lib/android"
mkdir -p "$bin" "$res/captive_runtime/res/values"
ln -s "$(command -v aapt)" "$bin/aapt"
cp "$target/dx/dalvik-dx.jar" "$bin/dx.jar"
jar ufe "$bin/dx.jar" com.android.dx.command.Main
cp "$framework" "$res/android-res.jar"
cp "$target/android/runtimeClasses.jar" "$lib/runtimeClasses.jar"

# the app entry resources: the app's name in each language, and the launcher icon per density
for values in values values-fr; do
  mkdir -p "$res/app_entry/res/$values"
  printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <string name="app_name">APP_NAME</string>\n</resources>\n' \
    > "$res/app_entry/res/$values/strings.xml"
done
for density in ldpi mdpi hdpi; do
  mkdir -p "$res/app_entry/res/drawable-$density"
  cp "$apk/icon.png" "$res/app_entry/res/drawable-$density/icon.png"
done
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <string name="runtime_name">Runtime</string>\n</resources>\n' \
  > "$res/captive_runtime/res/values/runtime.xml"

# the device runtime, versioned as the SDK, with its native library
version=$(sed -n 's/.*AIR_VERSION = "\(.*\)";.*/\1/p' "$root/src/main/java/com/adobe/air/ADTProperties.java")
work=$target/android/runtime-apk
rm -rf "$work"
mkdir -p "$work/lib/armeabi-v7a" "$sdk/runtimes/air/android/device"
printf '<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.adobe.air"/>\n' \
  > "$work/AndroidManifest.xml"
cp "$apk/lib/armeabi-v7a/libNativeABI.so" "$work/lib/armeabi-v7a/libCore.so"
runtime=$sdk/runtimes/air/android/device/Runtime.apk
rm -f "$runtime"
aapt package -M "$work/AndroidManifest.xml" -I "$framework" --version-code 1 --version-name "$version" -F "$runtime" >/dev/null
(cd "$work" && aapt add "$runtime" lib/armeabi-v7a/libCore.so >/dev/null)
