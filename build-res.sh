#!/usr/bin/env bash
# Run by Maven (generate-sources): Maven puts no AAR on a class path, so each AAR that
# copy-dependencies left in target/aars is unpacked, its classes go to target/classes, and aapt
# makes R (prepaid.mobile.balance.check.R and the same ids as com.pelreno.R and each AAR's R) and
# the resource table Robolectric loads, named in test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r test-classes/com/android/tools
res=()
pkgs=com.pelreno
for f in aars/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
cat > test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(cd .. && pwd)/src/main/assets
android_custom_package=prepaid.mobile.balance.check
P
