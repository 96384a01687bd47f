#!/usr/bin/env bash
# Run by the build in target/: unpacks the AARs that maven-dependency-plugin copied to aars/, puts their
# classes into classes/, and makes R for the app and each library with one aapt run, which also writes
# resources.ap_ for Robolectric. $1 is the framework-res.apk that aapt takes as -I.
set -e
base=$(dirname "$0")
mkdir -p classes generated-sources/r
S=; P=
for a in aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # aapt v1 takes ids only as <item type="id" .../>
    if [ -f "$d/res/values/values.xml" ]; then sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"; fi
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $S \
  -I "$1" -J generated-sources/r --extra-packages "${P#:}" -F resources.ap_
