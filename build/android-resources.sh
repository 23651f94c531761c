#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the classes of the AARs that Maven copied into
# target/aar on the class path, makes R and the resource apk with Debian's aapt, and tells
# Robolectric where they are.
set -euo pipefail
base=$1
target=$2
framework=$3

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # androidx.test is Robolectric's own: its classes go to the tests only
    case "$name" in
        androidx.test*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out" && jar xf "$dir/classes.jar")
        rm -rf "$out/META-INF"
    fi
done

recyclerview_res=$(ls -d "$target"/aar-unpacked/com.android.support.recyclerview-v7-*/res)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$recyclerview_res" \
    --extra-packages android.support.v7.recyclerview \
    -I "$framework" "${assets[@]}" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS
