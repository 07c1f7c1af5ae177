#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes, test-only AARs into target/test-classes),
# runs Debian's aapt over the app's resources and every AAR's resources (R for the app and each
# library package, and the resource apk Robolectric reads), and makes the backend stand-in's
# certificate, trust store and hosts file.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$base/target}"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    dest="$target/classes"
    [ -f "$target/aars/main/$name.aar" ] || dest="$target/test-classes"
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d "$dest" || [ $? -eq 11 ]; }
        done
        touch "$dir/.unpacked"
    fi
    if [ "$dest" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -I "$framework" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$target/generated-sources/r" --custom-package com.jalnenix.shanzhen \
    --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jalnenix.shanzhen
PROPS

# The backend stand-in: the fixed hosts the app calls natively (services, images, audio) resolve to this
# machine, and its self-signed certificate, which names them all, is trusted.
hosts="apiapp.healthapp.example asgard.healthapp.example images.example static.app.example static.checkup.example static.example
static.healthcdn.example static.yiwen.example static.photostore.example att.app.example"
hosts=$(echo $hosts)
backend="$target/backend"
mkdir -p "$backend"
printf '%s %s localhost %s\n' "${2:-127.0.0.1}" "$hosts" "$(hostname)" > "$backend/hosts"
if [ ! -f "$backend/truststore.p12" ] || [ "$(cat "$backend/names" 2>/dev/null)" != "$hosts" ]; then
    rm -f "$backend/server.p12" "$backend/server.crt" "$backend/truststore.p12"
    san=$(printf 'dns:%s,' $hosts)
    keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=apiapp.healthapp.example" -ext "SAN=${san}dns:localhost" \
        -keystore "$backend/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias backend -keystore "$backend/server.p12" -storepass changeit -rfc -file "$backend/server.crt"
    keytool -importcert -noprompt -alias backend -file "$backend/server.crt" \
        -keystore "$backend/truststore.p12" -storetype PKCS12 -storepass changeit
    echo "$hosts" > "$backend/names"
fi
