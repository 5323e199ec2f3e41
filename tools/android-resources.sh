#!/usr/bin/env bash
# Compiles the Android resources with Debian's aapt (apt-get install aapt android-framework-res) and
# writes what Robolectric needs. Called by exec-maven-plugin in the sdk module (generate-sources).
#   $1 the project dir (src/main/AndroidManifest.xml, src/main/res, src/main/assets)
#   $2 folder with the unpacked AARs (android-deps/target/aar/<artifactId>/)
#   $3 the sdk module's target dir
set -euo pipefail
PROJECT=$(cd "$1" && pwd)
AARS=$(cd "$2" && pwd)
mkdir -p "$3"; TARGET=$(cd "$3" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

MANIFEST=$PROJECT/src/main/AndroidManifest.xml
OWN_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

OUT=$TARGET/android
GEN_MAIN=$TARGET/generated-sources/aapt
GEN_TEST=$TARGET/generated-test-sources/aapt
GEN_RES=$TARGET/generated-test-resources/aapt
rm -rf "$OUT" "$GEN_MAIN" "$GEN_TEST" "$GEN_RES"
mkdir -p "$OUT/r" "$GEN_MAIN" "$GEN_TEST" "$GEN_RES/com/android/tools"

# aapt (v1) does not know the <id name="x"/> shorthand that newer AARs use in values files.
grep -rlZ --include='*.xml' '<id ' "$AARS"/*/res/values* 2>/dev/null \
  | xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true

# -S order = precedence (first wins): the project's own res, then each AAR's res.
res_args=(-S "$PROJECT/src/main/res")
extra_pkgs=()
for dir in "$AARS"/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$OWN_PKG" ] && extra_pkgs+=("$pkg")
  fi
done
assets_args=()
[ -d "$PROJECT/src/main/assets" ] && assets_args=(-A "$PROJECT/src/main/assets")
extra_args=()
[ ${#extra_pkgs[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${assets_args[@]}" "${extra_args[@]}" \
  -J "$OUT/r" -F "$OUT/resources.ap_"

# The library's own R goes with the main sources; the AARs' R classes only onto the test class path.
own_dir=${OWN_PKG//.//}
mkdir -p "$GEN_MAIN/$own_dir"
mv "$OUT/r/$own_dir/R.java" "$GEN_MAIN/$own_dir/R.java"
cp -r "$OUT/r/." "$GEN_TEST/"

cp "$MANIFEST" "$OUT/AndroidManifest.xml"
cat > "$GEN_RES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$OWN_PKG
PROPS
