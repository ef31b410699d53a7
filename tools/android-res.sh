#!/usr/bin/env bash
# Usage: android-res.sh <target-dir>   (run by exec-maven-plugin in generate-sources)
# Puts the libraries that pom.xml copied to target/libraries into target/classes: jars as they are, AARs
# unpacked, their resources patched for Debian's aapt v1 (API 29 framework). Runs aapt once (the app's R.java,
# R.txt and target/app.ap_, which Robolectric reads), then writes a slim R class for each library package.
set -euo pipefail
T=$1; B=$(dirname "$T"); FW=/usr/share/android-framework-res/framework-res.apk
AARS=$T/aars; CLASSES=$T/classes; GEN=$T/generated-sources/r; stamp=$T/android-res.stamp
if [ -f "$stamp" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" "$B/src/main/assets" "$T/libraries" "$0" -newer "$stamp" -print -quit)" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$GEN"; mkdir -p "$CLASSES" "$GEN" "$AARS" "$T/rtxt"

for j in "$T"/libraries/*.jar; do unzip -qo "$j" -d "$CLASSES"; done
for f in "$T"/libraries/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -d "$d/res" ] || continue
  # aapt2-only syntax: <id name/> -> <item type="id"/>; no format= on android: attrs in styleables; "@id/" -> "@+id/"
  find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$d/res" -name '*.xml' -not -path '*/values*/*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
done

RES=(); declare -A PKG_RTXT=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$CLASSES"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PKG_RTXT[$p]="${PKG_RTXT[$p]:-} $d/R.txt"
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES[@]}" -I "$FW" -A "$B/src/main/assets" \
  -J "$GEN" --output-text-symbols "$T/rtxt" -F "$T/app.ap_"

for p in "${!PKG_RTXT[@]}"; do
  out=$GEN/${p//.//}/R.java; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  cat ${PKG_RTXT[$p]} | awk -v pkg="$p" '
    NR==FNR { want[$2" "$3]=1; next }
    (($2" "$3) in want) {
      if ($1 == "int[]") { v=$0; sub(/^[^{]*/, "", v); l="    public static final int[] " $3 " = " v ";" }
      else l="    public static final int " $3 " = " $4 ";"
      body[$2]=body[$2] l "\n"
    }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' - "$T/rtxt/R.txt" > "$out"
done
touch "$stamp"
