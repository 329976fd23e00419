#!/usr/bin/env bash
# Packages the app's resources with each AAR's through Debian's aapt, and puts the AARs' classes on the class path.
# Usage: build-resources.sh <build dir>   (run by Maven in generate-sources, after the AARs are copied)
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
out=$1
aars=$out/aars
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$gen" "$out/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        res_args+=(-S "${aar}res")
    fi
    # each library whose classes use an R of their own gets one
    if [ -s "$aar"R.txt ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
    fi
done

status=0
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_" > "$out/aapt.log" 2>&1 || status=$?
grep -v 'nothing matches overlay file' "$out/aapt.log" >&2 || true
[ "$status" -eq 0 ] || exit "$status"

# the app keeps its given R classes
rm -f "$gen/com/tortevia/tictactoenew/R.java" "$gen/androidx/lifecycle/viewmodel/savedstate/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.tortevia.tictactoenew
PROPS
