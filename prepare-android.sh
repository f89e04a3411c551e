#!/usr/bin/env bash
# Unpacks AAR dependencies, puts their classes on the Maven class path, runs aapt (v1)
# over app + library resources and writes Robolectric's test_config.properties.
# Usage: prepare-android.sh <basedir> <app-package> <maven-local-repo>
# Expects target/aar-runtime.txt and target/aar-test.txt (written by
# maven-dependency-plugin:build-classpath with includeTypes=aar).
set -euo pipefail
BASE=$(cd "$1" && pwd); APP_PKG=$2; REPO=${3:-$HOME/.m2/repository}
T=$BASE/target
FW=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-21}; TARGET_SDK=${TARGET_SDK:-30}
UNPACK=$T/aars; GEN=$T/generated-sources/r
rm -rf "$UNPACK" "$GEN"; mkdir -p "$UNPACK" "$GEN" "$T/classes" "$T/test-classes" "$T/tmp"

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' | sort -u || true; }
MAIN_AARS=$(read_list "$T/aar-runtime.txt")
ALL_AARS=$(read_list "$T/aar-test.txt")
TEST_AARS=$(comm -13 <(echo "$MAIN_AARS") <(echo "$ALL_AARS"))

# unique unpack dir per AAR: <groupId>_<file name>  (androidx.core:core and androidx.test:core are both core-x.y.z.aar)
aar_dir() {
  local rel=${1#$REPO/}
  if [ "$rel" = "$1" ]; then echo "$UNPACK/$(echo "$1" | md5sum | cut -c1-8)_$(basename "$1" .aar)"
  else echo "$UNPACK/$(dirname "$(dirname "$(dirname "$rel")")" | tr / .)_$(basename "$1" .aar)"; fi
}
unpack() { # <aar> <class-output-dir>
  local aar=$1 dest=$2 d
  d=$(aar_dir "$aar")
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  # aapt2-only shorthand <id name="x"/> -> aapt1 <item type="id" name="x"/>
  if [ -d "$d/res" ]; then
    grep -rlE '<id[[:space:]]+name=' "$d/res" --include='*.xml' | xargs -r sed -i -E 's#<id[[:space:]]+name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
  fi
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest"; fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi; done; fi
  return 0
}
for a in $MAIN_AARS; do unpack "$a" "$T/classes"; done
for a in $TEST_AARS; do unpack "$a" "$T/test-classes"; done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# aapt: app res first (highest priority), then every main AAR that has resources
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for a in $MAIN_AARS; do
  d=$(aar_dir "$a")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
[ "${AAPT_VERBOSE:-0}" = 1 ] && set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  "${EXTRA[@]}" \
  -J "$GEN" -F "$T/resources.ap_"
set +x
# Robolectric "build system API" (binary resources). Robolectric 4.18.1 reads exactly these three
# keys from the class-path resource /com/android/tools/test_config.properties (assets come from the .ap_).
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
