#!/usr/bin/env bash
# Lays out the stand-in SDK (see README) from the built jar: <target>/sdk/lib/adt.jar and the
# launcher bin/adt; each stubs/<part>/sdk.sh adds the stand-ins of its part.
set -euo pipefail
target=$1
sdk=$target/sdk
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$sdk/lib" "$sdk/bin" "$sdk/runtimes"
cp "$target/adt.jar" "$sdk/lib/adt.jar"
cat > "$sdk/bin/adt" <<'LAUNCHER'
#!/usr/bin/env bash
# The stand-in host is macOS: the packager and its child tools refuse other systems.
export JAVA_TOOL_OPTIONS='"-Dos.name=Mac OS X" -Dos.version=10.7 -Djava.awt.headless=true'
exec java -jar "$(dirname "$0")/../lib/adt.jar" "$@"
LAUNCHER
chmod +x "$sdk/bin/adt"
for part in "$stubs"/*/sdk.sh; do
  [ -f "$part" ] && bash "$part" "$sdk" "$target"
done
exit 0
