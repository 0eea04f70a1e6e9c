#!/usr/bin/env bash
# Unpacks the libraries that Maven copied into target/aar-files: each AAR into target/aar/NAME
# (res/, R.txt and AndroidManifest.xml for aapt), and the classes of every AAR and jar into
# target/classes, from where they go into this module's jar.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar classes
mkdir -p aar classes
for f in aar-files/*; do
    n=$(basename "${f%.*}")
    case "$f" in
        *.aar)
            unzip -qo "$f" -d "aar/$n"
            if [ -f "aar/$n/classes.jar" ]; then
                unzip -qo "aar/$n/classes.jar" -d classes
            fi
            ;;
        *.jar) unzip -qo "$f" -d classes ;;
    esac
done
# aapt v1 knows API 29's attributes only: drop the resource folders for API 30 and above and the
# attributes added after API 29.
find aar -path '*/res/*' -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -prune -exec rm -rf {} +
sed -i '/android:lStar/d' aar/*/res/values/values.xml
# aapt v1 reads ids only in the <item type="id"> form.
sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|' aar/*/res/values/values.xml
