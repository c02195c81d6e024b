#!/usr/bin/env bash
# Puts the simulator bridge stand-in at the place ADT looks for it: lib/aot/bin/isb.
set -euo pipefail
mkdir -p "$1/lib/aot/bin"
install -m 755 "$(dirname "$0")/isb" "$1/lib/aot/bin/isb"
