#!/usr/bin/env bash
# Prepares what Maven alone can't: fetches the AARs named in tools/aars/pom.xml, unpacks them,
# has Debian's aapt make R (app and every library package) and the resource APK, and puts the
# libraries' classes in target/android-libs.jar, which pom.xml compiles and tests against.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T" && mkdir -p "$T/libs" "$T/aar" "$T/classes" target/generated-sources/r target/test-config/com/android/tools
mvn -B -q -f tools/aars/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$T/libs"
res_args=() packages=()
for lib in "$T"/libs/*; do
    name=$(basename "$lib")
    case "$name" in
        *.jar) (cd "$T/classes" && unzip -qo "../libs/$name") ;;
        *.aar)
            dir="$T/aar/${name%.aar}"
            unzip -qo "$lib" -d "$dir"
            if [ -f "$dir/classes.jar" ]; then (cd "$T/classes" && unzip -qo "../aar/${name%.aar}/classes.jar"); fi
            if [ -d "$dir/res" ]; then
                # aapt 1 reads no <id name="x"/> in values
                { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
                res_args+=(-S "$dir/res")
            fi
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi ;;
    esac
done
(IFS=:; aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -J target/generated-sources/r \
    --extra-packages "${packages[*]}" -F "$PWD/$T/resources.ap_")
rm -rf "$T/classes/META-INF"
jar cf target/android-libs.jar -C "$T/classes" .
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.yanmo
PROPS
