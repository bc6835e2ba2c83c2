#!/usr/bin/env bash
# Build step run by Maven (pom.xml) before compiling: unpacks each AAR that Maven copied, puts its
# classes beside the app's, and has Debian's aapt make R for the app and for each AAR package with
# resources, and the resources apk that Robolectric loads.
# Usage: android.sh <build folder>
set -e
out=$1
res=()
packages=()
mkdir -p "$out/classes" "$out/aars" "$out/generated-sources/r"
for file in "$out"/aar-files/*.aar; do
    aar="$out/aars/$(basename "$file" .aar)"
    rm -rf "$aar"
    unzip -qq -o "$file" 'classes.jar' 'res/*' R.txt AndroidManifest.xml -d "$aar" 2>/dev/null || [ $? -eq 11 ]
    if [ -f "$aar/classes.jar" ]; then unzip -qq -o "$aar/classes.jar" -x 'META-INF/*' -d "$out/classes" 2>/dev/null || [ $? -eq 11 ]; fi
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
