#!/usr/bin/env bash
# Run by Maven in generate-sources. Explodes the AARs that Maven copied to target/aar, puts their
# classes where javac (target/classes) and Robolectric (target/test-classes) find them, links the
# app's, Capacitor's and every AAR's res with aapt v1 into target/resources.ap_, writes R for the
# library packages (the app's own R.java is hand-written) and tells Robolectric where the apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-exploded" "$target/generated-sources/r"
mkdir -p "$target/aar-exploded" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S "$root/src/main/res" -S "$capacitor/res")
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-exploded/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    classes=$target/classes
    case $name in androidx.test*) classes=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        # aapt2 writes ids as <id name="x"/>, which aapt v1 rejects.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --no-crunch --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I "$target/framework.jar" "${res[@]}" -A "$capacitor/assets" -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" -m --custom-package com.getcapacitor.android --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.midator.jianchao
EOF
