#!/usr/bin/env bash
# Helpers run by Maven (maven-antrun-plugin <exec>) for a Gradle-less Android build.
#
#   android.sh unpack-aars AAR_FILES_DIR AARS_DIR CLASSES_DIR
#       unzip every AAR_FILES_DIR/*.aar into AARS_DIR/<name>/ and its classes.jar + libs/*.jar into CLASSES_DIR
#   android.sh aapt FRAMEWORK_APK AARS_DIR MANIFEST RES_DIR OUT_DIR PACKAGE
#       aapt v1 over RES_DIR + every AARS_DIR/*/res  ->  OUT_DIR/generated-sources/r (R.java for PACKAGE and
#       for every library package that has resources) and OUT_DIR/resources.ap_ (for Robolectric)
set -euo pipefail

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$(readlink -f "$1")"); fi
}

cmd=$1; shift
case $cmd in
unpack-aars)
  files=$1 aars=$2 classes=$3
  mkdir -p "$aars" "$classes"
  for aar in "$files"/*.aar; do
    [ -e "$aar" ] || continue
    d=$aars/$(basename "$aar" .aar)
    rm -rf "$d"; extract "$aar" "$d"
    # Debian's aapt (API 29) stops on android:lStar (API 31): drop it here; the aapt step puts it back into R.java
    if [ -f "$d/res/values/values.xml" ]; then sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then extract "$j" "$classes"; fi
    done
  done
  ;;
aapt)
  framework=$1 aars=$2 manifest=$3 res=$4 out=$5 package=$6
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
  res_args=(-S "$res")          # the first -S wins: the app, then the libraries
  pkgs=()
  for d in "$aars"/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then   # the library has resources, so its code uses <its package>.R
      pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      if [ -n "$pkg" ] && [ "$pkg" != "$package" ]; then pkgs+=("$pkg"); fi
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" \
    "${res_args[@]}" \
    -I "$framework" \
    -J "$out/generated-sources/r" \
    --custom-package "$package" \
    --extra-packages "$extra" \
    -F "$out/resources.ap_"
  set +x
  # androidx.core reads R.styleable.ColorStateListItem_android_lStar: add the framework id 0x01010647
  # (android.R.attr.lStar) after android:alpha (0x0101031f), give it index 2 and shift alpha and lStar
  for r in $(grep -rl 'ColorStateListItem_android_alpha' "$out/generated-sources/r"); do
    sed -i -e 's/\(ColorStateListItem = {[^}]*0x0101031f\),/\1, 0x01010647,/' \
      -e 's/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;/' \
      -e 's/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4;\n    public static final int ColorStateListItem_android_lStar = 2;/' "$r"
  done
  ;;
*) echo "unknown command $cmd" >&2; exit 2 ;;
esac
