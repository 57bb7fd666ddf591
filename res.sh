#!/bin/bash
# Unpacks the AARs' classes into the build's classes and builds R + resources.ap_ with Debian's aapt.
set -e
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r
for f in $T/aar-files/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -o -q $f -d $T/aar/$n; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && unzip -o -q $d/classes.jar -d $T/classes -x 'META-INF/*'
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -o -q "$j" -d $T/classes -x 'META-INF/*'; done
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rl 'name="android:' $d/res | xargs -r sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
    grep -rl '"@id/' $d/res | xargs -r sed -i 's#"@id/#"@+id/#g'
    S="$S -S $d/res"
    P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${P#:}"
