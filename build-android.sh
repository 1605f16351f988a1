#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) with ${java.home} as $1.
# Unpacks the AndroidX AARs that dependency:copy-dependencies put in target/aar, links the app's
# resources with Debian's aapt into R classes and target/resources.ap_, tells Robolectric where
# they are, and builds native-lib for this machine.
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1
target=$PWD/target

# AARs: classes into target/classes, resources for aapt
res_dirs=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
    fi
done

# resources
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS

# native-lib
mkdir -p "$target/native"
g++ -shared -fPIC -O2 -std=c++17 \
    -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/cpp/native-lib.cpp -o "$target/native/libnative-lib.so"
