#!/usr/bin/env bash
# Run by Maven before compiling (no Android SDK or Gradle here). Takes the libraries named in
# android-deps.lock, unpacks their classes onto the class paths, and makes R and the resources apk
# (with the assets) for Robolectric with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
MVN=${1:-mvn}; T=$PWD/target; D=$T/deps
rm -rf "$D" "$T/aar" "$T/gen" "$T/assets"
mkdir -p "$D" "$T/aar" "$T/gen" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

# The lock as a pom: every entry pinned, its own dependencies excluded.
none='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>lock</groupId><artifactId>lock</artifactId><version>1</version><dependencies>'
    # The BIP39 word list (asset bip39-english.txt) is served inside bitcoinj-core.
    echo "<dependency><groupId>org.bitcoinj</groupId><artifactId>bitcoinj-core</artifactId><version>0.16.3</version><scope>provided</scope>$none</dependency>"
    while read -r scope gav; do
        IFS=: read -r g a v type <<< "$gav"
        [ "$scope" = main ] && scope=compile
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope>$none</dependency>"
    done < android-deps.lock
    echo '</dependencies></project>'
} > "$T/lock-pom.xml"
"$MVN" -q -B -ntp -f "$T/lock-pom.xml" dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$D"

unzip -p "$D"/provided/bitcoinj-core-*.jar org/bitcoinj/crypto/mnemonic/wordlist/english.txt > "$T/assets/bip39-english.txt"
echo "2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda  $T/assets/bip39-english.txt" | sha256sum -c --quiet

res=(); pkgs=()
for scope in compile test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for f in "$D/$scope"/*; do
        jars=("$f")
        if [[ $f == *.aar ]]; then
            a=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$a"
            jars=("$a"/classes.jar "$a"/libs/*.jar)
            if [ -s "$a/R.txt" ]; then
                [ -d "$a/res" ] && res+=(-S "$a/res")
                pkgs+=("$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | cut -d'"' -f2)")
            fi
        fi
        for j in "${jars[@]}"; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    done
    rm -rf "$out/module-info.class" "$out/META-INF/versions"
done

# aapt v1 reads no <id name=".."/> and knows no android:lStar (framework-res is API 29).
find "$T/aar" -path '*/res/*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# core's ColorStateListInflaterCompat reads this one too: the same index as ColorStateListItem_lStar.
sed -i -E 's/(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\3;/' "$T/gen/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=nl.pelverex.sofiawallet\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
