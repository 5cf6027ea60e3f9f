#!/bin/bash
# Brings the androidx libraries onto the class path. Their POMs don't resolve in Maven, so each
# is fetched alone; their classes and their R classes (made by aapt) go into one jar that pom.xml
# names, and res.apk holds the linked resources and manifest for Robolectric.
set -e
out=target/androidx
[ -f $out/androidx.jar ] && exit 0
rm -rf $out && mkdir -p $out/classes $out/r
while IFS=: read g a v t; do
  deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done <<LIST
androidx.activity:activity-compose:1.9.3
androidx.activity:activity:1.9.3
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0
androidx.collection:collection-jvm:1.4.4:jar
androidx.compose.animation:animation-android:1.7.6
androidx.compose.animation:animation-core-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.compose.material:material-icons-core-android:1.6.0
androidx.compose.material:material-ripple-android:1.7.0
androidx.compose.runtime:runtime-android:1.7.6
androidx.compose.runtime:runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android:1.7.6
androidx.compose.ui:ui-geometry-android:1.7.6
androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6
androidx.compose.ui:ui-unit-android:1.7.6
androidx.compose.ui:ui-util-android:1.7.6
androidx.core:core-ktx:1.13.1
androidx.core:core:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar
androidx.lifecycle:lifecycle-runtime-android:2.8.7
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.savedstate:savedstate:1.2.1
androidx.tracing:tracing:1.1.0
androidx.compose.ui:ui-test-android:1.7.6
androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.ext:junit:1.3.0
androidx.test:core:1.7.0
androidx.test:monitor:1.8.0
org.hamcrest:hamcrest-library:1.3:jar
LIST
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > $out/pom.xml
mvn -B -q -f $out/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
cd $out
for f in lib/*.jar; do (cd classes && jar xf ../$f); done
for f in lib/*.aar; do
  d=${f%.aar} && unzip -q $f -d $d
  [ -f $d/classes.jar ] && (cd classes && jar xf ../$d/classes.jar)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # aapt 10 links against API 29: it reads no <id name=""/> and knows no android:lStar.
  [ -f $d/res/values/values.xml ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
    -e '/android:lStar/d' $d/res/values/values.xml
  [ -d $d/res ] && res+=" -S $d/res"
done
aapt package -m -J r --auto-add-overlay --extra-packages ${packages#:} $res -M ../../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk
javac -nowarn -d classes $(find r -name '*.java')
jar cfM androidx.jar -C classes .
