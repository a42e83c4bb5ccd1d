#!/usr/bin/env bash
# Makes R (for the app and for every AAR's package), BuildConfig and the resource package with
# Debian's aapt, and tells Robolectric where they are. Run by Maven in generate-sources:
# build/aapt.sh <target directory>
set -euo pipefail
target=$1
generated=$target/generated-sources/aapt
config=$target/test-classes/com/android/tools
mkdir -p "$generated/tv/zallador" "$config" "$target/assets"

resources=()
packages=()
for aar in "$target"/aar/*/; do
    [ -f "$aar/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    [ -d "$aar/res" ] || continue
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar in AAR values.
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="lStarCompat" format="float"/>|g' {} +
    resources+=(-S "$aar/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resources[@]}" \
    -J "$generated" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$generated/tv/zallador/BuildConfig.java" <<JAVA
package tv.zallador;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
JAVA

cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=tv.zallador
PROPERTIES
