#!/bin/bash
# Links the app's resources with the unpacked AARs' (target/aar/*, from generate-sources) using
# Debian's aapt into target/res.apk; the libraries' R classes go to target/generated-sources/r/
# (the app's own R is the committed R.java). Fails when aapt's ids differ from R.java's.
# Usage: build/resources.sh [project dir]
set -euo pipefail
P=$(cd "${1:-.}" && pwd); T=$P/target; APP=com.obbetia.filamama.backup
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/android-extra" "$T/generated-sources/r" "$T/r-txt"
mkdir -p "$T/aar-res" "$T/android-extra/res/values" "$T/generated-sources/r" "$T/r-txt"

# The AARs' res, with aapt2's <id name="x"/> written the aapt v1 way; packages with an R.txt.
S=(-S "$P/src/main/res"); PKGS=()
for a in "$T"/aar/*/; do
  n=$(basename "$a")
  if [ -n "$(find "$a/res" -type f 2>/dev/null | head -1)" ]; then
    cp -r "$a/res" "$T/aar-res/$n"
    find "$T/aar-res/$n" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$T/aar-res/$n")
  fi
  [ -s "$a/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
done

# The framework attributes newer than the API 29 framework-res: a tiny package "android".
cat > "$T/android-extra/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
X
cat > "$T/android-extra/res/values/attrs.xml" <<'X'
<resources>
    <attr name="dataExtractionRules" format="reference" />
    <attr name="lStar" format="float" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
X
# aapt's warnings about these extra attributes are harmless: left out.
aapt() { command aapt "$@" 2> >(grep -v -e 'ResourceType W' -e '#0101063e' >&2); }
aapt package -f -x -M "$T/android-extra/AndroidManifest.xml" -S "$T/android-extra/res" -I "$FW" \
  -F "$T/android-extra.apk"

aapt package -f -m -J "$T/generated-sources/r" -M "$P/src/main/AndroidManifest.xml" "${S[@]}" \
  --auto-add-overlay -I "$FW" -I "$T/android-extra.apk" -F "$T/res.apk" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" --output-text-symbols "$T/r-txt"
rm -f "$T/generated-sources/r/${APP//.//}/R.java"

# Every entry of R.java must have its id in aapt's table.
awk '/static final class/ { t = $5 } /public static int/ { gsub(";", ""); printf "%s %s 0x%08x\n", t, $4, $6 }' \
  "$P/src/main/java/${APP//.//}/R.java" | sort > "$T/r-txt/R.java.txt"
awk '$1 == "int" { print $2, $3, $4 }' "$T/r-txt/R.txt" | sort > "$T/r-txt/aapt.txt"
bad=$(comm -23 "$T/r-txt/R.java.txt" "$T/r-txt/aapt.txt")
if [ -n "$bad" ]; then echo "resources.sh: ids of R.java not in aapt's table:" >&2; echo "$bad" >&2; exit 1; fi
# Robolectric finds the manifest and the resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$P/src/main/AndroidManifest.xml" "$T/res.apk" "$APP" > "$T/test-classes/com/android/tools/test_config.properties"
echo "resources.sh: $T/res.apk, $(wc -l < "$T/r-txt/R.java.txt") ids of R.java match"
