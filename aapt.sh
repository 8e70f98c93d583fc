#!/bin/sh
# Unpacks the copied AARs (target/aars): classes.jar into target/classes, res/ beside them;
# merges their assets/ and src/main/assets (as an app build packs them) into the apk;
# turns the aapt2-only <id name="x"/> tag into <item type="id" name="x"/>, which Debian's aapt reads;
# compiles src/main/res with every library's res into target/resources.ap_ and writes R.java for the
# app and for each library package (library code reads its own R at run time);
# writes the test_config.properties through which Robolectric finds the manifest and resources.
set -e
T=${1:-target}
rm -rf $T/aarres $T/generated-sources/r
mkdir -p $T/aarres/assets $T/generated-sources/r $T/classes
S=""; P=""
for f in $T/aars/*.aar; do
  n=$(basename $f .aar)
  unzip -q -o -p $f classes.jar > $T/aar-classes.jar && unzip -q -o $T/aar-classes.jar -d $T/classes -x 'META-INF/*' || true
  mkdir -p $T/aarres/$n
  unzip -q -o $f -d $T/aarres/$n 'res/*' AndroidManifest.xml 2>/dev/null || true
  unzip -q -o $f -d $T/aarres 'assets/*' 2>/dev/null || true
  if [ -d $T/aarres/$n/res ]; then
    S="$S -S $T/aarres/$n/res"
    P="$P:$(grep -o 'package="[^"]*"' $T/aarres/$n/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
cp -r src/main/assets/. $T/aarres/assets/
find $T/aarres -path '*values*' -name '*.xml' | xargs sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A $T/aarres/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.vocediferrara\n' \
  "$(pwd)/src/main/AndroidManifest.xml" "$(cd $T && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
