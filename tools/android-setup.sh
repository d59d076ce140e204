#!/usr/bin/env bash
# Stands in for the Android Gradle plugin in the Maven build (pom.xml runs it at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied into target/aars (main ones onto the compile
# class path, test ones onto the test class path), writes the R classes of every library that has
# resources and the resource APK with Debian's aapt, and points Robolectric at that APK.
set -euo pipefail
framework_res=$1
target=target
stamp=$target/android-setup.stamp
if [ -f "$stamp" ] && [ "$stamp" -nt pom.xml ] && [ "$stamp" -nt "$0" ] \
   && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
res_args=() packages=()
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither the short <id name=".."/> form nor API 31's android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# The manifest as Gradle would merge it for tests: ui-test-manifest adds the empty ComponentActivity.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
# The app's own R class is the hand-written com/example/R.java: aapt's goes to a package that is dropped.
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -I "$framework_res" \
  -J "$target/generated-sources/aapt" --custom-package aapt.dropped --extra-packages "$extra" \
  -F "$target/resources.apk"
rm -rf "$target/generated-sources/aapt/aapt"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.apk" "$target/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
touch "$stamp"
