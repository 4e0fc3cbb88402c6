#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, res beside them) and runs Debian's aapt
# to make R.java and target/res.apk for Robolectric.
set -e
T=target; R=$T/r; mkdir -p $T/classes $R $T/aar-res
res=() pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $R -F $T/res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Strip aapt's javadoc, which only slows javac down.
find $R -name R.java -exec sed -i '/^ *\/\*\*/,/\*\//d' {} +
