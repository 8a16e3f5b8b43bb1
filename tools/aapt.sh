#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aars, puts their classes in TARGET/aar-classes,
# and runs aapt once over the app's and the AARs' resources: R.java for the app and for each
# library package, and the resource apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
target=$1
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/generated-sources/r"
res_args=(-S "$app/res")
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/aar-classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$app/AndroidManifest.xml" \
  "${res_args[@]}" -A "$app/assets" -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_resource_apk=%s\nandroid_custom_package=com.solvirio.audioeffect.equalizerbassbooster\n' \
  "$target/resources.ap_" > "$config/test_config.properties"
