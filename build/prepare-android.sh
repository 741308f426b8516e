#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and makes R and the resource apk with Debian's aapt.
# Called by Maven (generate-sources); $1 = project base directory.
set -euo pipefail
base=${1:-.}
cd "$base"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r.new"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r.new"
res_args=(-S src/main/res)
packages=()
unpack() { # $1 = aar, $2 = classes dir
  local d="$t/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the aapt2 form <id name="..."/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-classes"; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$fw" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r.new" -F "$t/resources.ap_"
rm -rf "$t/generated-sources/r"
mv "$t/generated-sources/r.new" "$t/generated-sources/r"
