#!/bin/sh
# AARs copied by maven-dependency-plugin -> classes for javac/surefire, R classes + resource apk (aapt), Robolectric config.
set -e
T=$PWD/target
unpack() { unzip -qo $1 -d ${1%.aar}; unzip -qo ${1%.aar}/classes.jar -d $2; }
for f in $T/aar-test/*.aar; do unpack $f $T/test-classes; done
res="" pkgs=""
for f in $T/aar/*.aar; do
  unpack $f $T/classes; a=${f%.aar}
  [ -d $a/res ] && res="$res -S $a/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)"
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dratevel.vkaudiomanager
P
