# Called by Maven with the class path: fetches Capacitor from npm, unzips each AAR's classes into
# target/classes and packs the app's and libraries' resources and assets with aapt into target/app.apk,
# writing the libraries' R classes into target/gen.
set -e
mkdir -p target/classes target/gen target/aar && cd target
[ -d capacitor ] || { mkdir capacitor; (cd capacitor && tar xzf "$(npm pack -s @capacitor/android@6.2.1)"); }
cap=capacitor/package/capacitor/src/main
args= pkgs=
for aar in $(echo "$1" | tr : '\n' | grep '\.aar$'); do
  d=aar/$(basename "$aar" .aar)
  [ -d $d ] || { unzip -qqo "$aar" classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true; unzip -qo $d/classes.jar -d classes; }
  [ -d $d/res ] && args="$args -S $d/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
# aapt 10 (API 29) knows neither <id/> nor android:lStar (API 31)
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/values.xml
aapt package -f -m -J gen --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res $args -A ../src/main/assets -A $cap/assets \
  -F app.apk --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
