#!/usr/bin/env bash
# Run by the build: unpacks the AARs of aars.txt (the last ten for tests), links the resources with
# Debian's aapt, compiles the R classes and writes Robolectric's configuration.
set -euo pipefail
t=target
mkdir -p $t/aars $t/gen $t/classes $t/test-classes/com/android/tools
sed -E 's#(.*):(.*):(.*)#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>aar</type></artifactItem>#' aars.txt |
  sed '1i<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>aars</outputDirectory><artifactItems>' |
  sed '$a</artifactItems></configuration></plugin></plugins></build></project>' > $t/aars.xml
mvn -q -B -f $t/aars.xml dependency:copy
i=0; main=$(($(wc -l < aars.txt) - 10)); res=(); packages=()
while IFS=: read -r group name version; do
  i=$((i + 1)); out=$t/classes; [ $i -le $main ] || out=$t/test-classes
  d=$t/aars/$group.$name; rm -rf $d; unzip -qo $t/aars/$name-$version.aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $out; done
  if [ $out = $t/classes ] && [ -d $d/res ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find $d/res -path '*values*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S $d/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done < aars.txt
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/gen -F $t/resources.ap_
rm $t/gen/com/ixmenia/walk/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixmenia.walk\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
