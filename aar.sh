#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes into the class folders that
# kotlinc and surefire already read, and has Debian's aapt make R for the app and for every AAR
# with resources (their R classes are loaded at run time). pom.xml runs it at generate-sources.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -f $t/aars/main/$name.aar ] && continue
    d=$t/aars/x/$name
    rm -rf $d && mkdir -p $d && unzip -qo "$aar" -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
    if [ $scope = main ] && [ -s $d/R.txt ] && [ -d $d/res ]; then
      # aapt v1 knows neither <id name=…/> nor the lStar attribute of newer platforms.
      { grep -rlE '<id name=|lStar' $d/res || true; } | xargs -r sed -i -E \
        's#<id name=#<item type="id" name=#g; s#<attr name="android:lStar"/>##g; s# android:lStar="[^"]*"##g'
      res+=(-S $d/res)
      pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
    fi
  done
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ ${extra:+--extra-packages $extra}
