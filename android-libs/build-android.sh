#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes into target/classes and
# runs Debian's aapt over the app's resources (../src/main/res) and theirs: R.java of every package
# into target/generated-sources/r, and the resource APK target/resources.ap_ (with the assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP=../src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/aar-ids
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/aar-ids/values
res_dirs=() packages=()
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 reads neither <id name=".."/> nor a format on android: attributes in a declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
    res_dirs+=(-S "$d/res")
  fi
done
# ids that the libraries' layouts use before they define them
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u | \
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > $T/aar-ids/values/ids.xml
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'gr.dorbeno.sfa' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M $APP/AndroidManifest.xml \
  -S $APP/res "${res_dirs[@]}" -S $T/aar-ids/values/.. -I $FRAMEWORK --extra-packages "$extra" \
  -A $APP/assets -F $T/resources.ap_
