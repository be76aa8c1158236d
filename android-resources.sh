#!/usr/bin/env bash
# Run by each app module's build in its target/ folder (see the parent pom): unzips the copied AARs,
# puts their classes on the class path, makes R with Debian's aapt (the app's res first, then each
# AAR's but androidx's, whose R classes are still made) and the resource apk Robolectric reads, and
# writes Robolectric's test_config. Arguments: the module's folder, its package, and optionally a res
# folder of another module that this one's own res overrides.
set -e
base=$1
rm -rf aar aar-test generated-sources/r
mkdir -p aar aar-test classes aar-test-classes generated-sources/r test-classes/com/android/tools
unpack() {
  for f in $(cd "$1-files" 2>/dev/null && find * -name '*.aar' | sort); do
    d=$1/$(dirname "$f")
    mkdir -p "$d"
    unzip -qo "$1-files/$f" -d "$d"
    # unzip exits with 11 for a jar that holds nothing but META-INF.
    for j in "$d/classes.jar" $(ls "$d"/libs/*.jar 2>/dev/null); do unzip -qqo "$j" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; done
  done
}
unpack aar classes
unpack aar-test aar-test-classes
res=()
[ -z "$3" ] || res+=(-S "$3")
pkgs=()
for m in $(find aar -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*' "$m" | cut -d'"' -f2)")
  case $d in aar/androidx/*) ;; *) res+=(-S "$d/res") ;; esac
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" "$2" > test-classes/com/android/tools/test_config.properties
