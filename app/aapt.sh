#!/usr/bin/env bash
# Makes R.java for the app and every library package, and the resource table target/resources.ap_, with Debian's aapt;
# merges the app's and the libraries' assets into target/assets.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$app")
out=$app/target
rm -rf "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/generated-sources/r" "$out/assets"
[ -d "$top/src/main/assets" ] && cp -r "$top/src/main/assets/." "$out/assets/"
# the Gotham fonts the screens load are not ours to ship: DejaVu (Debian's fonts-dejavu-core) stands in for them
mkdir -p "$out/assets/fonts"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$out/assets/fonts/gotham_htf_book.otf"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf "$out/assets/fonts/gotham_htf_medium.otf"
res=() packages=()
for lib in "$top"/libs/target/aars/*/; do
    # the old support library (for the sliding panel) shares attribute names with androidx core; its own resources are not used
    case "$lib" in */support-*) continue ;; esac
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    [ -d "$lib/assets" ] && cp -r "$lib/assets/." "$out/assets/"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$out/assets" \
    -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
