#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars), puts their classes on the class paths, compiles
# the resources with Debian's aapt into R.java and a resource apk, and writes Robolectric's config.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aars/unpacked
res_args=() packages=()
jar_into() { unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; } # 11: no META-INF to skip
unpack() { # $1 aar, $2 class output dir; prints nothing, fills res_args/packages
  local aar=$1 out=$2 dir=$t/aars/unpacked/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then jar_into "$dir/classes.jar" "$out"; fi
    for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then jar_into "$j" "$out"; fi; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    local p; p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ " ${packages[*]-} " == *" $p "* ]] || packages+=("$p")
  fi
}
for aar in $t/aars/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework_res" -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=jaltatec.com.zktcgms
CONF
