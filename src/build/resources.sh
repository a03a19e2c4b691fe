#!/usr/bin/env bash
# Run by Maven (antrun) in target/: unpacks the AARs that dependency:copy-dependencies put in aar/,
# puts their classes in classes/, and builds the resource table vexel.apk and the libraries' R
# classes (in r/) with Debian's aapt from src/main/res and the AARs' res.
set -euo pipefail
rm -rf aar-x r; mkdir -p aar-x r classes
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
done
# aapt v1 rejects <id name=…/> and core's android:lStar (API 31) in ColorStateListItem.
sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' aar-x/*/res/values*/*.xml
sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' aar-x/core-1*/res/values/values.xml
pkgs=$(for d in aar-x/*; do
  [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"
done | grep -vx androidx.appcompat | sort -u | paste -sd:)
res=(); for d in aar-x/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -F vexel.apk -J r -S ../src/main/res "${res[@]}" \
  --custom-package androidx.appcompat --extra-packages "$pkgs"
