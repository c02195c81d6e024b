#!/usr/bin/env bash
# Builds the class-path jars APKOutputStream dexes (Dex/AppEntry_release.jar, Dex/AppEntry_debug.jar,
# Dex/FlashRuntimeExtensions.jar) and the SDK's runtimeClasses.jar from the stand-in sources in src/.
# Usage: jars.sh <target-dir>
set -euo pipefail
target=$1
src=$(cd "$(dirname "$0")" && pwd)/src
work=$target/android
dex=$target/classes/com/adobe/air/apk/Dex
rm -rf "$work"
mkdir -p "$work" "$dex"
compile() { # out-dir classpath sources...
  local out=$1 cp=$2
  shift 2
  mkdir -p "$out"
  javac --release 8 -nowarn -cp "$cp" -d "$out" "$@"
}
compile "$work/android" "" $(find "$src/android" -name '*.java')
compile "$work/fre" "" "$src"/fre/com/adobe/fre/*.java
jar cf "$dex/FlashRuntimeExtensions.jar" -C "$work/fre" .
for mode in release debug; do
  debug=false
  [ $mode = debug ] && debug=true
  mkdir -p "$work/$mode-src"
  printf 'package air.com.adobe.appentry;\n\nfinal class BuildMode\n{\n    static final boolean DEBUG = %s;\n}\n' $debug > "$work/$mode-src/BuildMode.java"
  compile "$work/$mode" "$work/android" "$src"/appentry/air/com/adobe/appentry/*.java "$work/$mode-src/BuildMode.java"
  jar cf "$dex/AppEntry_$mode.jar" -C "$work/$mode" .
done
compile "$work/runtime" "" "$src"/runtime/com/adobe/air/runtime/*.java
jar cf "$work/runtimeClasses.jar" -C "$work/runtime" .
