#!/usr/bin/env bash
# The Android steps that Maven has no plugin for here: copies the sources to compile (less the
# files named as arguments), puts each AAR's classes into target/classes, and has Debian's aapt2
# compile and link the libraries' and the app's resources into target/resources.ap_ (read by
# Robolectric) and R for the app and each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/build-src $T/aar $T/flat $T/generated-sources/r
mkdir -p $T/build-src $T/aar $T/flat $T/classes $T/generated-sources/r
cp -r src/main/java/. $T/build-src/
for f in "$@"; do rm "$T/build-src/$f"; done

# Deepest dependency first, so that a library's resources may override those it builds on.
order() {
  ls $T/aars/*.aar | awk '{ p = 5 }
    /\/core-[0-9]/ { p = 0 } /\/(lifecycle|savedstate|activity|fragment)/ { p = 1 }
    /\/appcompat-resources/ { p = 2 } /\/appcompat-[0-9]/ { p = 3 } /\/material/ { p = 9 }
    { print p " " $0 }' | sort | cut -d' ' -f2
}
packages=()
resources=()
for aar in $(order); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    resources+=(-R $T/flat/$name.zip)
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FRAMEWORK \
  --auto-add-overlay --no-version-vectors --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${resources[@]}" -R $T/flat/app.zip
