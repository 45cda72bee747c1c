#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AndroidX AARs' classes on the class path and compiles
# the app's manifest, resources and assets with Debian's aapt into the resource package that
# Robolectric loads, with the libraries' R classes. Checks that aapt gave every id R.java pins.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 against the API 29 framework knows neither <id name=".."/> nor android:lStar.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
            -e 's|android:lStar|android_lStar|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] && continue
    dir=$t/aar/test-$(basename "$aar" .aar)
    unzip -q -o "$aar" classes.jar -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
    -m -J "$t/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra" \
    --output-text-symbols "$t"

# Every id R.java holds must be the one the resource table gives.
grep -o 'class [a-z]* \|int [A-Za-z_]* = [0-9]*' "$root/src/main/java/com/lorradex/platformer/R.java" | while read -r a b c d; do
    if [ "$a" = class ]; then type=$b; continue; fi
    grep -q "^int $type $b $(printf '0x%08x' "$d")\$" "$t/R.txt" || { echo "R.java's $type.$b is not $d in the resource table" >&2; exit 1; }
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lorradex.platformer
PROPS
