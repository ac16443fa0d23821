#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes into target/classes (test AARs into
# target/test-classes), then links the app's resources with the AARs' ones by aapt into R and a resource apk,
# and tells Robolectric where they are. Arguments: the main AARs, then the test AARs, each a ':' list.
set -euo pipefail
t=target
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=() n=0

unpack() { # the AAR, the folder its classes go to
    n=$((n + 1)); dir=$t/aar/$n
    unzip -qo "$1" -d $dir
    if [ -f $dir/classes.jar ]; then unzip -qo $dir/classes.jar -d "$2"; fi
}

IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    unpack "$aar" $t/classes
    if [ -d $dir/res ]; then res+=(-S $dir/res); fi
    if [ -d $dir/assets ]; then cp -r $dir/assets/. $t/assets/; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -n 1)")
done
IFS=: read -ra aars <<< "${2:-}"
for aar in "${aars[@]}"; do unpack "$aar" $t/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=tortatec.apps.easycleananitivirus
EOF
