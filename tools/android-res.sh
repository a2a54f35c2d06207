#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar (classes onto the class paths) and runs
# Debian's aapt over the manifest and resources to make R (and resources.ap_ for Robolectric).
# Arguments: project folder, build folder, framework-res.apk
set -e
base="$1"; target="$2"; framework="$3"
res="-S $base/src/main/res"
packages=""
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case "$(basename "$dir")" in
        monitor-*|espresso-*|runner-*|core-*|ext-*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$pkg"
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
    -I "$framework" ${packages:+--extra-packages $packages} --custom-package com.calvovo.dss \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The project keeps its own Manifest.java
rm -f "$target/generated-sources/r/com/calvovo/dss/Manifest.java"
