#!/usr/bin/env bash
# Build step, run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, links their resources with the app's manifest into
# target/resources.apk (Debian's aapt, against its framework-res.apk) and compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf "$out" target/r-src
mkdir -p "$out" target/r-src target/classes
res=()
packages=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name="..."/> tag in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -F target/resources.apk -J target/r-src --extra-packages "$extra"
javac -nowarn -d target/classes $(find target/r-src -name '*.java')
