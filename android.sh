#!/usr/bin/env bash
# Run by Maven at 'initialize', after maven-dependency-plugin copied every AAR to target/aar/.
# Needs Debian's aapt + android-framework-res (apt-get install aapt android-framework-res).
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP=$(pkg src/main/AndroidManifest.xml)
mkdir -p $T/classes $T/r-src $T/test-manifest $T/test-classes/com/android/tools
# 1. unpack each AAR; its classes.jar and libs/*.jar onto the class path: unpacked into target/classes
for a in $T/aar/*.aar; do
  [ "$a" -nt "${a%.aar}/AndroidManifest.xml" ] || continue
  unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "${a%.aar}" || [ $? = 11 ]
  # aapt (v1) predates two things AARs now contain: <id name=".."/> and API 31's android:lStar
  find "${a%.aar}" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
done
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
  [ -f "$j" ] && [ "$j" -nt $T/aar/.unzipped ] && unzip -qo "$j" -d $T/classes
done
touch $T/aar/.unzipped
# 2. the manifest Robolectric sees (it parses the one compiled into the resources apk): the app's, plus the one thing
#    ui-test-manifest's AAR manifest contributes: createComposeRule() launches androidx.activity.ComponentActivity
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
# 3. one aapt run over the app's res (first = wins) and every AAR's res (overlays): resources apk for
#    Robolectric plus R.java for the app and for every AAR package (the AARs' code reads their own R)
res=() pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(pkg "$d/AndroidManifest.xml")")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-crunch -M $T/test-manifest/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -F $T/resources.ap_ -J $T/r-src --extra-packages "$extra"
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
# 4. what Robolectric's binary resource mode reads (the same file AGP writes for unit tests)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_custom_package=$APP
PROPS
