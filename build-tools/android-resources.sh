#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied (classes onto the class paths, res/ for aapt) and
# makes R classes and target/resources.ap_ with Debian's aapt. Run by exec-maven-plugin.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
unpack() { # $1 = aar folder, $2 = class output folder
  mkdir -p "$2"
  for aar in "$T/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aars/x/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      # aapt v1 reads no <id name=.../> tags and no API 31 attribute.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -qo "$j" -d "$2" || [ $? -eq 11 ]  # 11: a jar with no entries
    done
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

res=(-S src/main/res)
pkgs=()
for aar in "$T/aars/main"/*.aar; do
  d="$T/aars/x/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
