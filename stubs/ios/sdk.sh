#!/usr/bin/env bash
# Stand-in for the SDK's iOS interface files: lib/aot/lib/MainWindow.nib and MainWindow-iPad.nib
# (compiled interface files of the maker's runtime), here placeholder property lists.
set -euo pipefail
sdk=$1
mkdir -p "$sdk/lib/aot/lib"
for nib in MainWindow MainWindow-iPad; do
  cat > "$sdk/lib/aot/lib/$nib.nib" <<NIB
<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
<dict>
	<key>name</key>
	<string>$nib</string>
</dict>
</plist>
NIB
done
