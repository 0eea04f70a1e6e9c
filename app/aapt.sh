#!/usr/bin/env bash
# Packages the app's resources with those of its Android libraries (unpacked by ../aars) into
# target/resources.ap_, generates the libraries' R classes with the same ids (the app's own R.java
# is a source file, its ids fixed by res/values/public.xml) and writes the test_config.properties
# through which Robolectric finds the packaged resources and the manifest.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
src=$(cd "$app/../src/main" && pwd)
out="$app/target"
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/assets" "$out/test-classes/com/android/tools"
args=() packages=()
for lib in "$app"/../aars/target/aar/*/; do
    [ -d "$lib/res" ] && args+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$src/AndroidManifest.xml" -S "$src/res" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
rm "$out/generated-sources/r/de/galririo/scantopdf/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$src/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=de.galririo.scantopdf
PROPS
