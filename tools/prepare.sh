#!/usr/bin/env bash
# Makes the androidx AARs usable by Maven and links the app's resources with Debian's aapt.
# Fetches every AAR of tools/android-deps.txt, writes its classes (with libs/*.jar) as
# <artifact>-<version>.jar beside the .aar in the local repository, unpacks its res/, and links
# src/main/res with the libraries' res into target/res/resources.ap_ and the libraries' R classes
# (target/generated-sources/r). Needs: apt-get install aapt android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
REPO=${MAVEN_REPO:-$HOME/.m2/repository}
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/fetch"

aars=$(grep -v '^#' tools/android-deps.txt | awk -F: '$4=="aar"')

# One Maven run resolves all AARs.
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  echo "$aars" | while IFS=: read -r g a v p s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$T/fetch/pom.xml"
need=0
while IFS=: read -r g a v p s; do
  [ -f "$REPO/${g//.//}/$a/$v/$a-$v.aar" ] || need=1
done <<< "$aars"
if [ $need = 1 ]; then
  mvn -q -B -f "$T/fetch/pom.xml" -Dmaven.repo.local="$REPO" dependency:resolve
fi

fix_res() { # copies of AAR res that aapt1 and the API 29 framework accept
  local dir=$1
  find "$dir" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#\s+android:(lStar|clipToOutline)="[^"]*"##g' \
    -e 's#<item name="android:(lStar|clipToOutline)">[^<]*</item>##g' \
    -e 's#<attr name="android:(lStar|clipToOutline)"\s*/>##g'
  find "$dir" -path '*-v31*' -name '*.xml' -print0 | xargs -0 -r grep -lE '@android:(color|dimen|attr)/system_|android:attr/(lStar|dialogCornerRadius)' | xargs -r rm -f
}

res_dirs=() packages=()
while IFS=: read -r g a v p s; do
  dir="$REPO/${g//.//}/$a/$v"
  out="$T/aars/$g.$a"
  if [ ! -f "$dir/$a-$v.jar" ]; then
    rm -rf "$T/unzip" && mkdir -p "$T/unzip/classes"
    unzip -q -o "$dir/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$T/unzip" 2>/dev/null || true
    for j in "$T/unzip/classes.jar" "$T/unzip"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/unzip/classes" && unzip -q -o "$j" -x "META-INF/MANIFEST.MF" 2>/dev/null)
    done
    jar cf "$dir/$a-$v.jar" -C "$T/unzip/classes" .
  fi
  if [ ! -d "$out" ]; then
    mkdir -p "$out"
    unzip -q -o "$dir/$a-$v.aar" 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$out" 2>/dev/null || true
    [ -d "$out/res" ] && fix_res "$out/res"
  fi
  [ -d "$out/res" ] && res_dirs+=(-S "$out/res")
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done <<< "$aars"

# The manifest that Robolectric reads (from the resource apk) adds ui-test-manifest's
# ComponentActivity, which hosts Compose tests.
mkdir -p "$T/test-config/com/android/tools" "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r" "$T/res"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/test-manifest/AndroidManifest.xml" \
  -I "$FRAMEWORK" -S src/main/res "${res_dirs[@]}" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/res/resources.ap_"
rm -f "$T/generated-sources/r/app/dravato/R.java"

cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/res/resources.ap_
android_custom_package=app.dravato
EOF
