#!/usr/bin/env bash
# Unpacks the Jetpack libraries, whose graphs Maven can't resolve, into target/classes, each with
# an R class (unique ids, used as view tags), then packs the app's resources for Robolectric.
set -e
mkdir -p target && cd target
i=0
for a in androidx.compose.runtime:runtime{,-saveable}-android:1.6.0 \
  androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit}-android:1.6.0 \
  androidx.compose.foundation:foundation{,-layout}-android:1.6.0 androidx.compose.material3:material3-android:1.2.1 \
  androidx.activity:activity{,-compose}:1.9.0 androidx.core:core{,-ktx}:1.13.0 androidx.savedstate:savedstate:1.2.1 \
  androidx.lifecycle:lifecycle-{runtime,viewmodel,viewmodel-savedstate}:2.6.1 androidx.lifecycle:lifecycle-common:2.6.1:jar \
  androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0 androidx.collection:collection-jvm:1.4.0:jar \
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.test:monitor:1.8.0; do
  IFS=: read -r g n v t _ <<< "$a:aar"
  f=~/.m2/repository/${g//.//}/$n/$v/$n-$v.$t
  [ -f "$f" ] || mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get -Dartifact="$g:$n:$v:$t" -Dtransitive=false
  d=aar/$n
  mkdir -p $d
  unzip -qo "$f" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes || cp -r $d/. classes
  if [ -s $d/R.txt ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    mkdir -p r/$p
    awk -v p=$p -v n=$((0x7f100000 + 65536 * i++)) 'BEGIN { print "package " p "; public final class R {" }
      $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
      { v = $4; if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "new int[]", v) } else if (t != "styleable") v = n++
        print "public static " $1 " " $3 " = " v ";" }
      END { print "}}" }' $d/R.txt > r/$p/R.java
  fi
done
javac -nowarn -d classes r/*/R.java
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -I /usr/share/android-framework-res/framework-res.apk -F app.apk
t=test-classes/com/android/tools
mkdir -p $t
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.sigioptom\n' \
  "$PWD/app.apk" "$(realpath ../src/main/AndroidManifest.xml)" > $t/test_config.properties
