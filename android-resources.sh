#!/usr/bin/env bash
# Links the app's and its libraries' Android resources with Debian's aapt (v1) for the Maven build,
# which calls it at generate-sources with the target folder and the folder for R.java: unpacks the
# AARs that pom.xml copied to target/aars, puts their classes on the class paths, writes R.java for
# the app and each library, and points Robolectric at the linked resources in target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")"
target=$1 generated=$2
resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    python3 -m zipfile -e "$aar" "$dir"
    case $aar in
        "$target"/aars/test/*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then python3 -m zipfile -e "$jar" "$classes"; fi
    done
    if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 reads ids only in the long form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$generated"
mkdir -p "$generated" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$generated" -F "$target/app.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/app.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
