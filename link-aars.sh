#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks their classes (newest last), and links their
# resources with the app's into target/res.apk and the R classes.
set -e
mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
cd target
mkdir -p aar/x gen classes
res=() packages=
for aar in $(ls aar/*.aar | sed 's/^.*-\([0-9][^/]*\)\.aar$/\1 &/' | sort -V | cut -d' ' -f2); do
  dir=aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # Debian's aapt reads neither <id name=.../> nor android:lStar.
  find "$dir/res" -path '*values*' -name '*.xml' | xargs -r sed -i -e '/android:lStar/d' -e 's/<id /<item type="id" /g' -e 's/<\/id>/<\/item>/g'
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
javac -nowarn -d classes $(find gen -name R.java)
