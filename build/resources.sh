#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin at generate-sources).
# Unpacks each AAR's classes into target/classes, then compiles src/main/res with the AARs' res/ through Debian's aapt
# into R classes (the app's package, each AAR's package and the packages the code reads R from unqualified) and a
# resource APK that Robolectric loads in its default binary mode (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar classes=$target/classes gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res=() pkgs=(ids resources)
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar) d=$aar/$name
  [ "$f" -nt "$d" ] && rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f") &&
    # Debian's aapt reads <item type="id"> but not the newer <id> tag
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  if [ -f "$d/classes.jar" ] && [ "$d/classes.jar" -nt "$classes/.aar-$name" ]; then
    rm -rf "$d/jar" && mkdir "$d/jar" && (cd "$d/jar" && jar xf ../classes.jar)
    rm -rf "$d/services" && { [ ! -d "$d/jar/META-INF/services" ] || mv "$d/jar/META-INF/services" "$d/services"; }
    rm -rf "$d/jar/META-INF" && cp -r "$d/jar/." "$classes" && rm -rf "$d/jar" && touch "$classes/.aar-$name"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# service registrations (ACRA's plugins, the app's sender factory) are joined as a packager joins them
rm -rf "$classes/META-INF/services" && mkdir -p "$classes/META-INF/services"
for f in "$aar"/*/services/* "$base"/src/main/resources/META-INF/services/*; do
  [ -f "$f" ] && cat "$f" >> "$classes/META-INF/services/$(basename "$f")"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.quanovio.coded4walking
PROPS
