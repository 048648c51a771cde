#!/bin/bash
# Unpacks the aars that maven-dependency-plugin copied to target/aar: their classes go to target/classes (the app's
# own classes beside them, as in an APK; androidx.test's monitor to target/test-classes), and Debian's aapt makes
# R.java and target/resources.ap_ from src/main/res and the aars' resources.
set -e
cd "$(dirname "$0")"
out=target/aar-res
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r target/classes target/test-classes
args=()
packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=target/classes
  [ "$name" = monitor ] && classes=target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$out/$name"
    # aapt 1 reads neither <id name=".."/> nor a format on a redeclared android: attribute.
    find "$out/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    args+=(-S "$out/$name")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
done
# The bundled web contents go into the assets as contents.zip.
rm -rf target/assets && mkdir -p target/assets
jar cfM target/assets/contents.zip -C src/main/contents .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -A target/assets -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
