#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the AARs that Maven copied (classes onto the class
# path, res/ folders and packages collected), then makes R for the app and every AAR package and the
# resource table Robolectric loads, with Debian's aapt.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"
res=() pkgs=()
unpack() { # $1 = aar file, $2 = classes dir
  local d="$T/aar-x/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
