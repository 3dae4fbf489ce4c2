#!/usr/bin/env bash
# Build step run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote the AAR
# file lists target/aars.txt (compile/runtime scope) and target/test-aars.txt (test scope).
#  0. unzips every AAR to target/aars/<name>/ resp. target/test-aars/<name>/
#  1. merges each AAR's classes.jar (+ libs/*.jar) into target/classes (resp. target/test-classes)
#  2. runs Debian's aapt over app res + all AAR res -> R.java (final ids) for the app package and
#     every library package, plus the binary resources apk target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
set -euo pipefail
BASEDIR=$1
TARGET=$2
APP_PKG=com.fatweb.myschoolapps.stteresa
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# unzip each AAR listed (':'-separated, as written by dependency:build-classpath) in $1 to $2/<name>/,
# skipping those also listed in $3 (test scope list = everything, so subtract the runtime list)
unpack_aars() {
  rm -rf "$2"; mkdir -p "$2"
  [ -s "$1" ] || return 0
  local skip=""
  [ -n "${3:-}" ] && [ -s "$3" ] && skip=$(tr ':' '\n' < "$3")
  # (build-classpath writes no trailing newline: '|| [ -n "$aar" ]' keeps the last entry)
  tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    if [ -n "$skip" ] && grep -qxF "$aar" <<<"$skip"; then continue; fi
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$2/$name" 2>/dev/null || true
    [ -f "$2/$name/AndroidManifest.xml" ] || { echo "aapt.sh: could not unpack $aar" >&2; exit 1; }
  done
}
merge_classes() { # $1 = dir with unpacked aars, $2 = class output dir
  mkdir -p "$2"
  for aar in "$1"/*/; do
    [ -d "$aar" ] || continue
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2> >(grep -v 'excluded filename not matched' >&2) || [ $? -eq 11 ]; fi  # 11 = nothing to exclude
    done
  done
}
unpack_aars "$TARGET/aars.txt" "$TARGET/aars"
unpack_aars "$TARGET/test-aars.txt" "$TARGET/test-aars" "$TARGET/aars.txt"
merge_classes "$TARGET/aars" "$TARGET/classes"
merge_classes "$TARGET/test-aars" "$TARGET/test-classes"

# resource dirs: app first (highest priority), then each library
RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
ASSETS="$TARGET/merged-assets"
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
for aar in "$TARGET"/aars/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then RES_ARGS+=(-S "${aar}res"); fi
  if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." "$ASSETS/"; fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
done
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$ASSETS/"; fi
# the Roboto fonts the code loads from assets/fonts come from Debian's fonts-roboto-unhinted
ROBOTO=/usr/share/fonts/truetype/roboto/unhinted/RobotoTTF
[ -d "$ROBOTO" ] || { echo "$ROBOTO missing: apt-get install fonts-roboto-unhinted" >&2; exit 1; }
mkdir -p "$ASSETS/fonts"
cp "$ROBOTO"/Roboto-Regular.ttf "$ROBOTO"/Roboto-Bold.ttf "$ROBOTO"/Roboto-Light.ttf "$ASSETS/fonts/"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$TARGET/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"
set +x

# Robolectric reads this from the test classpath (RobolectricTestRunner -> DefaultManifestFactory).
# 4.18.1 reads only these three keys (android_merged_assets/_resources are no longer read: assets
# are served from the resources apk, which is why aapt packs them with -A).
CFG="$TARGET/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt.sh: R classes for $APP_PKG and $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages; resources apk $TARGET/resources.ap_"
