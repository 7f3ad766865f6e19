#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes in target/classes (Maven puts no AAR on a class path), and makes R and the
# resource apk with Debian's aapt, which Robolectric loads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qqo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 wants <item type="id"> where newer AARs write <id>.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -f "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
