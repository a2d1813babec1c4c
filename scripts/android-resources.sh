#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar: their classes go on the class path
# (androidx.test's onto the tests'), their res/ is merged with the app's by Debian's aapt, which
# writes R for com.melsatro and for each library package, and the .ap_ that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for aar in $(find $T/aar -name '*.aar' | sort); do
    d=$T/aar-x/$(echo "${aar#$T/aar/}" | tr / _)
    unzip -qo "$aar" -d "$d"
    case "$aar" in
        */androidx/test/*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for j in $d/classes.jar $d/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ -d $d/res ]; then res+=(-S $d/res); fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.melsatro
PROPS
