#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path and makes the
# resource APK and the R classes of Capacitor and the AARs with Debian's aapt.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  # Test AARs bring classes only; their resources stay out of the app.
  [ $out = $t/test-classes ] && continue
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name="…"/>.
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's aapt rejects foregroundServiceType="specialUse"; Robolectric reads the real manifest.
mkdir -p $t/generated-sources/r
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
