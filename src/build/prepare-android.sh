#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes, links the app's and the libraries' resources with aapt2 against
# Debian's framework-res.apk, writes R for the app and for every library package, points
# Robolectric at the result, and makes the server stand-in's keystore.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
APP=org.dorlaria.up2u
GEN=$T/generated-sources/r
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

libs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in "$T"/aars/$scope/*.aar; do
    n=$(basename "$a" .aar); d=$T/aar/$n
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$a" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$out" 2>/dev/null || true
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$out" 2>/dev/null || true; done
    fi
    [ $scope = main ] && libs+=("$n")
  done
done

# merged manifest: the app's, with the libraries' <application> children added
M=$T/AndroidManifest.xml
kids=$(for n in "${libs[@]}"; do
  f=$T/aar/$n/AndroidManifest.xml
  [ -f "$f" ] && sed -n '/<application[^/]*>/,/<\/application>/p' "$f" | sed '1d;$d'
done | sed "s/\${applicationId}/$APP/g")
awk -v k="$kids" '/<\/application>/{print k} {print}' src/main/AndroidManifest.xml \
  | sed 's#<manifest #<manifest xmlns:tools="http://schemas.android.com/tools" #' > "$M"

# resources
rm -rf "$T/res" && mkdir -p "$T/res"
R_ARGS=()
for n in "${libs[@]}"; do
  if [ -d "$T/aar/$n/res" ]; then
    aapt2 compile --dir "$T/aar/$n/res" -o "$T/res/$n.zip"
    R_ARGS+=(-R "$T/res/$n.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
rm -rf "$GEN" && mkdir -p "$GEN"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$M" "${R_ARGS[@]}" -R "$T/res/app.zip" \
  --auto-add-overlay --java "$GEN"

# R of each library package: inner classes extend the app's (made non-final) R classes
RJ=$GEN/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$RJ"
inner=$(grep -o 'public static class [a-z_]*' "$RJ" | awk '{print $4}')
for n in "${libs[@]}"; do
  f=$T/aar/$n/AndroidManifest.xml
  [ -f "$f" ] || continue
  p=$(grep -o 'package="[^"]*"' "$f" | head -1 | cut -d'"' -f2)
  [ -z "$p" ] || [ "$p" = "$APP" ] || [ -f "$GEN/${p//.//}/R.java" ] && continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for c in $inner; do echo "  public static class $c extends $APP.R.$c {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF

# keystore of the server stand-in (also the test JVM's trust store)
[ -f "$T/standin.p12" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$T/standin.p12" -storepass standin -keypass standin >/dev/null 2>&1
