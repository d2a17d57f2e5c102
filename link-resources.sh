#!/usr/bin/env bash
# Run by pom.xml in generate-sources: puts the AAR libraries' classes on the class path, links the app's
# and the libraries' resources with Debian's aapt into target/app.ap_, keeps the libraries' R classes
# (src/main/java/com/obneza/ggcd/R.java stays the app's R) and tells Robolectric where both files are.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        rm -rf "$d"/res/*-v31          # android:windowSplashScreen* is unknown to API 29's framework-res
        sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
    -F "$t/app.ap_" -J "$t/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$t/r/com/obneza/ggcd/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
