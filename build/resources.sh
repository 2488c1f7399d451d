#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied to target/aars, puts their classes on the class
# paths, and compiles the app's and the libraries' resources with Debian's aapt into R and the
# resources apk that Robolectric reads (run by Maven in generate-sources).
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-libs $T/generated-sources/r
res=()
pkgs=()
for scope in compile runtime provided test; do
    for f in $T/aars/$scope/*.aar; do
        [ -e "$f" ] || continue
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        out=$T/classes
        [ $scope = test ] && out=$T/test-libs
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'
        done
        [ $scope = test ] && continue
        if [ -d "$d/res" ]; then
            # aapt v1 fix-ups of newer library resources
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g
                s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
            res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.caldario.soundanalyzerapp
CONF
