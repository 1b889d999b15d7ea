#!/bin/bash
# Unzips the AARs that maven-dependency-plugin copied (target/aar/{main,test}), patches the main
# ones' res for Debian's aapt v1 and compiles them with src/main/res into the resources apk.
# Usage: aapt.sh AAR_DIR GEN_DIR AP_FILE
set -euo pipefail
aar=$1 gen=$2 ap=$3
fw=/usr/share/android-framework-res/framework-res.apk
args=() pkgs=()
# unzip when the machine has it (fast), else Python's zipfile.
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else python3 -m zipfile -e "$1" "$2"; fi; }
for kind in main test; do
    for f in "$aar/$kind"/*.aar; do
        [ -e "$f" ] || continue
        d=${f%.aar}
        x "$f" "$d"
        [ "$kind" = main ] || continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        [ -d "$d/res" ] || continue
        # aapt v1 knows neither <id name=".."/> nor the API 31 attr android:lStar.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"[^/>]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/g' {} +
        args+=(-S "$d/res")
    done
done
mkdir -p "$gen"
# Debian's framework-res (API 29) has no foregroundServiceType specialUse (API 34): aapt gets a copy
# without it; Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$aar/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep . | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$aar/AndroidManifest.xml" -I "$fw" \
    -S src/main/res "${args[@]}" -J "$gen" --extra-packages "$extra" -F "$ap"
# These two R classes are part of the sources.
rm -f "$gen/ru/alrivia/m/R.java" "$gen/androidx/recyclerview/R.java"
