#!/usr/bin/env bash
# Stand-in for the Apple assembler: turns a stand-in assembly listing into a stand-in object
# file (a symbol table, "--", then the listing's instructions).
set -u
arch= out=a.out in=
while [ $# -gt 0 ]; do
  case $1 in
    -arch) arch=$2; shift ;;
    -o) out=$2; shift ;;
    -*) ;;
    *) in=$1 ;;
  esac
  shift
done
if [ -z "$in" ] || [ ! -f "$in" ]; then
  echo "as: can't open input file: ${in:-(none)}" >&2
  exit 1
fi
awk -v arch="$arch" -v src="$in" '
  /^[ \t]*[@#]/ || NF == 0 { next }
  $1 == ".section" { data = ($2 ~ /^__DATA/); text[n++] = $0; next }
  $1 == ".globl" { global[$2] = 1; next }
  /^[^ \t].*:$/ {
    name = substr($0, 1, length($0) - 1); kind[name] = data ? "d" : "t"; defs[nd++] = name; text[n++] = $0; next
  }
  {
    text[n++] = $0
    for (i = 2; i <= NF; i++) if ($i ~ /^_/ && !($i in seen)) { seen[$i] = 1; refs[nr++] = $i }
  }
  END {
    print "stand-in Mach-O object " arch " from " src
    for (i = 0; i < nd; i++) print (defs[i] in global ? toupper(kind[defs[i]]) : kind[defs[i]]) " " defs[i]
    for (i = 0; i < nr; i++) if (!(refs[i] in kind)) print "U " refs[i]
    print "--"
    for (i = 0; i < n; i++) print text[i]
  }' "$in" > "$out"
