#!/usr/bin/env bash
# Stand-in for the Apple linker (ld64): links stand-in objects, -sectcreate files and libraries
# into a 32-bit Mach-O executable (layout in README).
set -u
fail() { echo "ld: $*" >&2; exit 1; }
le32() {
  printf "\\$(printf %03o $(($1 & 255)))\\$(printf %03o $(($1 >> 8 & 255)))\\$(printf %03o $(($1 >> 16 & 255)))\\$(printf %03o $(($1 >> 24 & 255)))"
}
name16() { printf '%.16s' "$1"; head -c $((16 - (${#1} < 16 ? ${#1} : 16))) /dev/zero; }
pad() { head -c "$1" /dev/zero; }
args=("$@")
out=a.out arch= root=
dirs_L=() dirs_F=()
# search paths first, wherever they stand
for ((i = 0; i < ${#args[@]}; i++)); do
  case ${args[i]} in
    -L*) dirs_L+=("${args[i]#-L}") ;;
    -F*) dirs_F+=("${args[i]#-F}") ;;
    -syslibroot) root=${args[i + 1]} ;;
  esac
done
rooted() { if [ -n "$root" ] && [ -d "$root$1" ]; then echo "$root$1"; else echo "$1"; fi; }
inputs=() exports=() sections=() dylibs=()
for ((i = 0; i < ${#args[@]}; i++)); do
  a=${args[i]}
  case $a in
    -o) out=${args[++i]} ;;
    -arch) arch=${args[++i]} ;;
    -syslibroot|-macosx_version_min|-ios_version_min|-iphoneos_version_min|-install_name|-rpath|-undefined) i=$((i + 1)) ;;
    -exported_symbol) exports+=("${args[++i]}") ;;
    -sectcreate)
      [ -f "${args[i + 3]:-}" ] || fail "can't open -sectcreate file ${args[i + 3]:-}"
      sections+=("${args[i + 1]}" "${args[i + 2]}" "${args[i + 3]}"); i=$((i + 3)) ;;
    -framework|-weak_framework)
      name=${args[++i]} found=
      for d in "${dirs_F[@]}"; do
        d=$(rooted "$d"); [ -f "$d/$name.framework/$name" ] && { found=$d/$name.framework/$name; break; }
      done
      [ -n "$found" ] || fail "framework not found $name"
      dylibs+=("$found") ;;
    -l*)
      name=${a#-l} found=
      case $name in *.o) names=("$name") ;; *) names=("lib$name.dylib" "lib$name.a") ;; esac
      for d in "${dirs_L[@]}"; do
        d=$(rooted "$d")
        for n in "${names[@]}"; do [ -f "$d/$n" ] && { found=$d/$n; break 2; }; done
      done
      [ -n "$found" ] || fail "library not found for -l$name"
      case $found in *.dylib) dylibs+=("$found") ;; *) inputs+=("$found") ;; esac ;;
    -*) ;;
    *) [ -f "$a" ] || fail "file not found: $a"; inputs+=("$a") ;;
  esac
done
case $arch in
  armv7) cpu=12 sub=9 ;;
  i386|i686) cpu=7 sub=3 ;;
  *) fail "unknown -arch ${arch:-(none)}" ;;
esac

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
: > "$tmp/text"
: > "$tmp/syms"
for f in "${inputs[@]}"; do
  if head -n 1 "$f" | grep -q '^stand-in Mach-O object'; then
    echo "; ${f##*/}" >> "$tmp/text"
    sed '1,/^--$/d' "$f" >> "$tmp/text"
    sed -n '2,/^--$/p' "$f" | sed '$d' >> "$tmp/syms"
  else
    echo "; ${f##*/}: $(wc -c < "$f") bytes" >> "$tmp/text"
  fi
done
# the symbol table: globals not exported (when a list is given) become local
awk -v exports=" ${exports[*]} " '
  $1 == "U" { if (!($2 in seen)) { seen[$2] = 1; undef[nu++] = $2 } next }
  {
    if ($1 ~ /^[TD]$/ && ($2 in global)) { print "ld: duplicate symbol " $2 > "/dev/stderr"; dup = 1 }
    if ($1 ~ /^[TD]$/) global[$2] = 1
    def[$2] = 1; t = $1
    if (t ~ /^[TD]$/ && exports != "  " && index(exports, " " $2 " ") == 0) t = tolower(t)
    print t " " $2
  }
  END { for (i = 0; i < nu; i++) if (!(undef[i] in def)) print "U " undef[i]; exit dup }' "$tmp/syms" > "$tmp/linkedit" \
  || fail "duplicate symbols"
for d in "${dylibs[@]}"; do echo "L ${d##*/}" >> "$tmp/linkedit"; done

# __TEXT holds __text and the -sectcreate sections from file offset 0x1000 on; __LINKEDIT follows
files=("$tmp/text") segs=(__TEXT) sects=(__text)
for ((i = 0; i < ${#sections[@]}; i += 3)); do
  segs+=("${sections[i]}"); sects+=("${sections[i + 1]}"); files+=("${sections[i + 2]}")
done
n=${#files[@]} at=4096 offsets=() sizes=()
for f in "${files[@]}"; do
  at=$(((at + 15) / 16 * 16)); size=$(wc -c < "$f")
  offsets+=("$at"); sizes+=("$size"); at=$((at + size))
done
textsize=$(((at + 4095) / 4096 * 4096))
linksize=$(wc -c < "$tmp/linkedit")
{
  le32 $((0xfeedface)); le32 $cpu; le32 $sub; le32 2; le32 2; le32 $((56 + 68 * n + 56)); le32 $((0x200085))
  le32 1; le32 $((56 + 68 * n)); name16 __TEXT; le32 4096; le32 $textsize; le32 0; le32 $textsize; le32 5; le32 5; le32 $n; le32 0
  for ((i = 0; i < n; i++)); do
    name16 "${sects[i]}"; name16 "${segs[i]}"; le32 $((4096 + offsets[i])); le32 "${sizes[i]}"; le32 "${offsets[i]}"
    le32 4; le32 0; le32 0; le32 $((i == 0 ? 0x80000400 : 0)); le32 0; le32 0
  done
  le32 1; le32 56; name16 __LINKEDIT; le32 $((4096 + textsize)); le32 $(((linksize + 4095) / 4096 * 4096))
  le32 $textsize; le32 $linksize; le32 1; le32 1; le32 0; le32 0
  at=$((28 + 56 + 68 * n + 56))
  for ((i = 0; i < n; i++)); do
    pad $((offsets[i] - at)); cat "${files[i]}"; at=$((offsets[i] + sizes[i]))
  done
  pad $((textsize - at))
  cat "$tmp/linkedit"
} > "$out" || fail "can't write $out"
