#!/bin/sh
# Does what the Android Gradle plugin would before javac: fetches React Native's AAR from its
# npm package, unzips every AAR's classes.jar into target/classes (Maven puts no AAR on a
# classpath), and has aapt make R.java and the resource apk that Robolectric loads.
set -e
t=target
rn=$t/package/android/com/facebook/react/react-native/0.61.5/react-native-0.61.5.aar
if [ ! -f $rn ]; then
    npm pack react-native@0.61.5 --pack-destination $t --loglevel=error >/dev/null
    tar xzf $t/react-native-0.61.5.tgz -C $t ${rn#$t/}
fi
mkdir -p $t/classes $t/generated-sources/r
for aar in $t/aars/*.aar $rn; do
    rm -rf $t/aar && unzip -qo $aar classes.jar -d $t/aar
    unzip -qo $t/aar/classes.jar -d $t/classes
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
