#!/usr/bin/env bash
# Lays out lib/aot of the stand-in SDK: the Apple toolchain stand-ins and placeholders for the
# runtime libraries, ABCs and bitcode that AOTCompiler checks and links; and, in <target-dir>, a
# stand-in iPhoneSimulator SDK for the simulator target's link.
set -euo pipefail
sdk=$1
target=$2
here=$(cd "$(dirname "$0")" && pwd)
aot=$sdk/lib/aot
mkdir -p "$aot/bin/as" "$aot/bin/ld64" "$aot/bin/strip" "$aot/lib/gcc" "$aot/stub"
cp "$here/as.sh" "$aot/bin/as/arm-apple-darwin9-as"
cp "$here/as.sh" "$aot/bin/as/i686-apple-darwin9-as"
cp "$here/ld64.sh" "$aot/bin/ld64/i686-apple-darwin10-ld64"
cp "$here/strip.sh" "$aot/bin/strip/i686-apple-darwin10-strip"
chmod +x "$aot"/bin/*/*

# the runtime calls the emitter stand-in makes for byte code (adobe.abc.LLVMEmitter)
ops="throw getsuper setsuper nextname hasnext nextvalue hasnext2 newfunction call construct callmethod callsuper
  callproperty constructsuper constructprop callproplex callsupervoid callpropvoid applytype newobject newarray
  newactivation newclass getdescendants newcatch findpropstrict findproperty finddef getlex setproperty getproperty
  initproperty deleteproperty convert_s esc_xelem esc_xattr convert_o checkfilter coerce coerce_s astype astypelate
  typeof add equals strictequals lessthan lessequals greaterthan greaterequals instanceof istype istypelate in"
frameworks="CoreFoundation UIKit MobileCoreServices CoreGraphics Foundation SystemConfiguration AudioToolbox CFNetwork
  QuartzCore OpenGLES CoreLocation CoreMedia CoreVideo AVFoundation Security Accelerate AddressBook AddressBookUI
  AssetsLibrary CoreAudio CoreData CoreMotion CoreTelephony CoreText EventKit EventKitUI ExternalAccessory GameKit
  IOKit ImageIO MapKit MediaPlayer MessageUI OpenAL QuickLook StoreKit iAd"

toplevel() { echo "_ZN7avmplus8Toplevel${#1}${1}Ev"; }
# a native library in the stand-in object format: obj FILE SYMBOL...
obj() {
  local file=$1 s
  shift
  mkdir -p "$(dirname "$file")"
  { echo "stand-in Mach-O object ${file##*/}"; for s; do echo "T _$s"; done; echo "--"
    for s; do printf '_%s:\n\tret\n' "$s"; done; } > "$file"
}
# a tiny ABC: one method named $1, whose body pushes and pops that name
abc() {
  printf '\020\000\056\000\000\000\000\002'
  printf "\\$(printf %03o ${#1})%s" "$1"
  printf '\000\000\000\001\000\000\001\000\000\000\001\000\000\001\000\001\001\000\001\006\320\060\054\001\051\107\000\000'
}
abc builtin > "$aot/lib/builtin.abc"
abc avmglue > "$aot/lib/avmglue.abc"

for t in arm-air x86-simulator-air; do
  triple=$([ $t = arm-air ] && echo armv7 || echo i686)-apple-darwin10
  lib=$aot/lib
  printf 'aotABCTable\naotRuntimeInit\n' > "$lib/bitcode.api.$t.txt"
  cat > "$lib/AOTCompiler.$t.bc" <<BC
; stand-in LLVM module
target triple = $triple
define external aotRuntimeInit : _ZN4MMgc2GC5AllocEj
define external aotEnterMethod : _ZN7avmplus9MethodEnv10coerceEnterEv
define external aotDebugEnter : _ZN7avmplus8Debugger11debugMethodEv
define external aotSample : _ZN7avmplus7Sampler6sampleEv
BC
  for i in 0 1 2 3 4 5 6 7 8 9; do
    printf '; stand-in LLVM archive\ntarget triple = %s\n' "$triple" > "$lib/libAOTCompiler0$i.$t.bc.a"
  done
  { printf '; stand-in LLVM archive\ntarget triple = %s\n' "$triple"
    for s in _ZNK7avmplus10PoolObject9getStringEi _ZN7avmplus9MethodEnv10coerceEnterEv \
             _ZN7avmplus8Debugger11debugMethodEv _ZN7avmplus7Sampler6sampleEv _Unwind_SjLj_Resume; do
      printf 'member %s.o\ndefine external %s :\n' $s $s
    done
  } > "$lib/libavmplus.$t.bc.a"
  i=0
  for op in $ops; do
    extra=$([ $op = throw ] && echo " _Unwind_SjLj_Resume" || true)
    printf 'member abcOP_%s.o\ndefine external abcOP_%s : %s%s\ndefine external abcOP_%s_sampled : abcOP_%s _ZN7avmplus7Sampler6sampleEv\n' \
      $op $op "$(toplevel $op)" "$extra" $op $op >> "$lib/libAOTCompiler0$((i % 10)).$t.bc.a"
    printf 'member %s.o\ndefine external %s : _ZN4MMgc2GC5AllocEj\n' "$(toplevel $op)" "$(toplevel $op)" >> "$lib/libavmplus.$t.bc.a"
    i=$((i + 1))
  done
  printf '; stand-in LLVM archive\ntarget triple = %s\nmember GC.o\ndefine external _ZN4MMgc2GC5AllocEj :\n' "$triple" \
    > "$lib/libMMgc.$t.bc.a"

  obj "$lib/libRuntimeAOT.$t.a" main aotStartRuntime
  obj "$lib/libRuntimeInterpreter.$t.a" main aotStartInterpreter
  obj "$lib/libDebugger1.$t.a" debuggerAttach
  obj "$lib/libDebugger2.$t.a" debuggerListen
  obj "$lib/libNoDebugger1.$t.a" debuggerAttachNone
  obj "$lib/libNoDebugger2.$t.a" debuggerListenNone
done
obj "$aot/lib/gcc/libgcc.a" __udivsi3 __divsi3

# system libraries and frameworks: the captive ones in stub/, the simulator's in its SDK
sim=$target/iPhoneSimulator.platform/Developer
for dir in "$aot/stub" "$sim/SDKs/iPhoneSimulator.sdk/usr/lib"; do
  for name in libgcc_s.1.dylib libSystem.B.dylib libSystem.dylib libstdc++.6.dylib libz.dylib libobjc.dylib; do
    obj "$dir/$name" "${name%%.*}_stub"
  done
  obj "$dir/crt1.o" start
done
for dir in "$aot/stub" "$sim/SDKs/iPhoneSimulator.sdk/System/Library/Frameworks"; do
  for name in $frameworks; do
    obj "$dir/$name.framework/$name" "${name}_stub"
  done
done
obj "$sim/usr/llvm-gcc-4.2/lib/gcc/i686-apple-darwin10/4.2.1/libgcc.a" __udivsi3 __divsi3
obj "$sim/usr/llvm-gcc-4.2/lib/gcc/i686-apple-darwin10/4.2.1/libgcc_eh.a" _Unwind_SjLj_Register _Unwind_SjLj_Unregister
