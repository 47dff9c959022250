#!/bin/bash
# tools/android-res.sh <basedir> <build-dir> <app-package>
# Needs: apt-get install aapt android-framework-res unzip. AARs come from maven-dependency-plugin copy-dependencies
# as <build-dir>/aars/{main,test}/<groupId>.<artifactId>.aar
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aars; GEN=$OUT/generated-sources/r
mkdir -p "$OUT/classes" "$OUT/test-classes"

for a in "$AARS"/main/*.aar "$AARS"/test/*.aar; do          # unpack each AAR beside itself
  [ -f "$a" ] || continue; d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # aapt v1 knows ids in values only as <item type="id" name="x"/>; newer AARs write <id name="x"/>
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" --include='*.xml' | xargs -r sed -i 's|<id name=|<item type="id" name=|g' || true
  fi
done
extract() {  # classes.jar + libs/*.jar of AAR dir $1 into class dir $2
  local j; for j in "$1/classes.jar" "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; return 0
}
RES=(-S "$BASE/src/main/res"); PKGS=()
[ -d "$BASE/stubs/res" ] && RES+=(-S "$BASE/stubs/res")       # resources of the stand-in libraries in stubs/
for d in "$AARS"/main/*/; do
  [ -d "$d" ] || continue
  extract "$d" "$OUT/classes"                                  # main AARs -> target/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "${d%/}/res"); fi
  if [ -s "$d/R.txt" ]; then                                   # library has resources -> needs its own R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
for d in "$AARS"/test/*/; do [ -d "$d" ] && extract "$d" "$OUT/test-classes"; done   # androidx.test AARs
# the R packages that the project's own code imports (one resource set, as the app's modules merged)
PKGS+=(com.syvonix.finochatmessage com.syvonix.finochat.finocontacts com.syvonix.finochat.sdkcommon com.syvonix.finochat.netdisk
  com.syvonix.finochat.finosearch com.syvonix.finochat.mine com.syvonix.finoapplet com.syvonix.finochat.conversation
  com.syvonix.utility com.syvonix.lib.applet com.syvonix.finochat.share com.syvonix.finochatapp
  com.syvonix.finchat org.gallarel.androidsdk com.syvonix.finowechatshare
  com.keyboard.view)  # the last: R of the emoticon keyboard stand-in (stubs/res)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${RES[@]}" "${ASSETS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -J "$GEN" -F "$OUT/resources.ap_"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(( ${#RES[@]} / 2 )) res dirs"
