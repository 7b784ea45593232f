#!/usr/bin/env bash
# Run by Maven before compiling: installs the npm packages, puts the unpacked AARs' classes on the
# class paths, and builds the resource apk and the libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/res $t/assets $t/generated-sources/r $t/aar/*/ $t/aar-test/*/
mkdir -p $t/classes $t/test-classes $t/res $t/assets $t/generated-sources/r
cp -r $cap/assets/. $t/assets/
res=() pkgs=(com.getcapacitor.android)
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  dir=${aar%.aar}
  mkdir "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
  out=$t/classes; [[ $dir == $t/aar-test/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd $out && jar xf "$OLDPWD/$jar")
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $t/assets/
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses <id name="x"/> in values and the API 31 attribute android:lStar.
    cp -r "$dir/res" $t/res/${dir##*/}
    find $t/res/${dir##*/} -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S $t/res/${dir##*/})
  fi
  [ -s "$dir/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The app's own R is src/main/java/app/fitscore/R.java.
rm $t/generated-sources/r/app/fitscore/R.java
