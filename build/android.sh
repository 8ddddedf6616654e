#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpack the AARs' classes into the class
# folders (Maven puts no AAR on a class path) and link resources with Debian's aapt into
# target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; rm -rf $T/aar/x $T/aar/res $T/generated-sources/r; mkdir -p $T/aar/x $T/aar/res $T/classes $T/test-classes $T/generated-sources/r
packages=(); resdirs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/x/$name
  # AARs only the tests use go to the test classes
  if [ -e "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ "$out" = $T/classes ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" $T/aar/res/$name; resdirs+=(-S $T/aar/res/$name); packages+=("$pkg")
  elif [ -s "$dir/R.txt" ]; then packages+=("$pkg"); fi
done
# aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
find $T/aar/res -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
# the project's own R.java stays as given; public.xml keeps aapt's numbers equal to it
rm -f $T/generated-sources/r/ir/ellaro/car/R.java
