#!/usr/bin/env bash
# Runs before mvn: Maven can't put an AAR on a classpath, so this takes classes.jar out of each AAR
# that pom.xml lists (execution "aars") into one jar, and lets Debian's aapt build com.ixtatro.R
# and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aars
mvn -q -B dependency:copy@aars

rm -rf "$out/classes" && mkdir -p "$out/classes"
for aar in "$out"/*.aar; do
    unzip -q -o "$aar" classes.jar -d "$out/tmp"
    unzip -q -o "$out/tmp/classes.jar" -d "$out/classes"
done
rm -rf "$out/tmp" "$out/classes/META-INF/MANIFEST.MF"
jar cf "$out/aar-classes.jar" -C "$out/classes" .

# the AARs whose code reads its own R
res=()
for lib in startup-runtime-1.1.1 play-services-basement-18.4.0; do
    rm -rf "$out/$lib" && unzip -q "$out/$lib.aar" 'res/*' -d "$out/$lib"
    res+=(-S "$out/$lib/res")
done

gen=target/generated-sources/aapt
mkdir -p "$gen" target/robolectric/com/android/tools
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages androidx.startup:com.google.android.gms.common \
    -m -J "$gen" -F target/resources.ap_
cat > target/robolectric/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.ixtatro
EOF
