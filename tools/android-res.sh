#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar/{main,test} (classes.jar and libs/*.jar into target/classes or target/test-classes),
# then links src/main/res with the AARs' res through Debian's aapt into target/resources.ap_ and
# writes the R classes into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    x=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    [ "$scope" = main ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 takes ids in values only as <item type="id">; API 29's framework has no android:lStar.
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res+=(-S "$x/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R classes keep their ids (res/values/public.xml pins them): drop aapt's copies.
rm -f "$T/generated-sources/r/com/elderex/wear/R.java" "$T/generated-sources/r/androidx/wear/compose/material3/R.java"
