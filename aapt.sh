#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote target/aars.txt
# (the resolved AAR files, ':'-separated). Unzips each AAR to target/aar/NAME/, unzips its classes.jar
# (and libs/*.jar) into target/classes so javac and surefire see them, then runs aapt (AAPT1) over the
# app's res/ plus every AAR's res/: R.java for the app and for each library package, and resources.ap_.
set -e
T=target
cmp -s $T/aars.txt $T/aars.done || rm -rf $T/classes   # AAR set changed: drop stale library classes
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS=""
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
  -M src/main/AndroidManifest.xml -A src/main/assets $RES -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cp $T/aars.txt $T/aars.done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalmeno.aione
P
