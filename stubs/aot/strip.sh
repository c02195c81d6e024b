#!/usr/bin/env bash
# Stand-in for the Apple strip: rewrites a stand-in Mach-O executable in place without its local
# symbols (-x), or without all its defined symbols.
set -u
fail() { echo "strip: $*" >&2; exit 1; }
le32() {
  printf "\\$(printf %03o $(($1 & 255)))\\$(printf %03o $(($1 >> 8 & 255)))\\$(printf %03o $(($1 >> 16 & 255)))\\$(printf %03o $(($1 >> 24 & 255)))"
}
file= drop='^[TtDd] '
for a; do
  case $a in
    -x) drop='^[td] ' ;;
    -*) ;;
    *) file=$a ;;
  esac
done
[ -f "$file" ] || fail "can't open file: ${file:-(none)}"
u32() { od -An -tu4 -j "$1" -N4 "$file" | tr -d ' '; }
[ "$(u32 0)" = $((0xfeedface)) ] || fail "not a Mach-O file: $file"
at=28 seg=
for ((i = 0; i < $(u32 16); i++)); do
  if [ "$(u32 $at)" = 1 ] && [ "$(dd if="$file" bs=1 skip=$((at + 8)) count=16 2>/dev/null | tr -d '\0')" = __LINKEDIT ]; then
    seg=$at
  fi
  at=$((at + $(u32 $((at + 4)))))
done
[ -n "$seg" ] || fail "no __LINKEDIT segment in $file"
off=$(u32 $((seg + 32))) size=$(u32 $((seg + 36)))
tmp=$(mktemp)
trap 'rm -f "$tmp" "$tmp.link"' EXIT
tail -c +$((off + 1)) "$file" | head -c "$size" | grep -v "$drop" > "$tmp.link"
size=$(wc -c < "$tmp.link")
{ head -c "$off" "$file"; cat "$tmp.link"; } > "$tmp"
le32 $(((size + 4095) / 4096 * 4096)) | dd of="$tmp" bs=1 seek=$((seg + 28)) conv=notrunc 2>/dev/null
le32 "$size" | dd of="$tmp" bs=1 seek=$((seg + 36)) conv=notrunc 2>/dev/null
cat "$tmp" > "$file"
