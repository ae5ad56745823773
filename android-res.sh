#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by pom.xml before javac: puts the classes of the
# AARs in target/aar into target/classes, packs the app's and the AARs' resources with Debian's
# aapt, compiles the libraries' R classes (the app's R is R.java) and tells Robolectric of the app.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/r" && mkdir -p "$t/aar-x" "$t/r" "$t/classes/com/android/tools"
res=(-S src/main/res) packages=()
for aar in "$t"/aar/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    unzip -qo "$x/classes.jar" -d "$t/classes"
    if [ -d "$x/res" ]; then
        # aapt v1 takes no <id> tag and knows no android:lStar (API 31).
        find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
        res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" -J "$t/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$t/r/com/fenvevex/inyorobot/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fenvevex.inyorobot
END
