#!/bin/bash
# Run by Maven before compiling. Unpacks the AARs that the build copied: the AndroidX classes go to
# target/classes, Robolectric's own AARs' classes to target/test-classes. Then Debian's aapt packs
# the app's, Capacitor's and AndroidX's resources, with Capacitor's native-bridge.js and the app's
# assets, into target/resources.apk, which Robolectric reads, and writes R for Capacitor's and the
# AARs' packages only: the app's R.java is its own.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets target/generated-sources/r
mkdir -p target/classes target/test-classes target/assets target/generated-sources/r
for aar in target/libs/*.aar target/test-libs/*.aar; do
    dir=target/aar/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar)
    classes=target/classes; [[ $aar == target/test-libs/* ]] && classes=target/test-classes
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $classes; done
done
for jar in target/libs/*.jar; do unzip -qo "$jar" -d target/classes; done
# Multi-release jars' module-info.class would make javac treat target/classes as a module.
find target/classes target/test-classes -name module-info.class -delete
rm -rf target/classes/META-INF/versions

# Debian's aapt (Android 10) takes neither <id name="x"/> nor core's android:lStar (API 31); the
# older <item type="id"> form is the same resource, and android_lStar keeps the R field's name.
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
sources=(); packages=()
for dir in target/aar/libs/*; do
    [ -d "$dir/res" ] && sources+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
cp $capacitor/assets/* src/main/assets/* target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S $capacitor/res "${sources[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk \
    -J target/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
