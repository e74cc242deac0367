#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources, cwd = project dir).
# Needs: apt-get install -y aapt android-framework-res   (Debian aapt v1, Android 10 / API 29)
# In:  target/aars/*.aar      (maven-dependency-plugin copy-dependencies, prependGroupId)
#      target/jars/*.jar      (maven-dependency-plugin copy: plain jars built against android.support, e.g. Glide 3)
#      $1 = class path of com.android.tools.build.jetifier:jetifier-processor
# Out: target/classes/**                 classes of every AAR and jetified jar (so javac and surefire see them)
#      target/generated-sources/r/**/R.java   R for the app and for every library package
#      target/resources.ap_              binary resources + assets, read by Robolectric
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
APP_PKG=cyralin.palette
# AARs built against the old support library (android.support.*): rewritten to androidx like Gradle's Jetifier.
JETIFY="com.afollestad.material-dialogs.core- com.afollestad.material-dialogs.commons- com.mikepenz.iconics-core- uk.co.chrisjenx.calligraphy-"
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target X=$PWD/target/aar GEN=$PWD/target/generated-sources/r
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aapt.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN" "$T/assets" "$T/jetified"; mkdir -p "$X" "$GEN" "$T/assets" "$T/jetified" "$T/classes" "$T/test-classes/com/android/tools"

# 1. Jetify
JARGS=()
for p in $JETIFY; do for a in "$T"/aars/$p*.aar; do JARGS+=("$a" "$T/jetified/$(basename "$a")"); done; done
for j in "$T"/jars/*.jar; do [ -f "$j" ] && JARGS+=("$j" "$T/jetified/$(basename "$j")"); done
[ ${#JARGS[@]} -eq 0 ] || java -cp "$1" tools/Jetify.java "${JARGS[@]}"
for j in "$T"/jetified/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/classes"; done

# 2. Unpack every AAR: classes -> target/classes, res -> -S, assets -> target/assets, package -> --extra-packages
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
S=() PKGS=""
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); [ -f "$T/jetified/$n.aar" ] && a=$T/jetified/$n.aar
  d=$X/$n; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$T/assets/"
  if [ -d "$d/res" ]; then
    # aapt2-only syntax that aapt v1 rejects
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# 3. aapt v1: R.java for the app and every library package + resources apk (with assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A "$T/assets" \
  -I "$FW" --extra-packages "${PKGS#:}" -J "$GEN" -F "$T/resources.ap_"

# 4. Robolectric (binary resources) finds these through the test class path
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
