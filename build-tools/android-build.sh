#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, links their resources with the app's
# (Debian's aapt2 against framework-res.apk) into R classes and the resource apk that Robolectric
# loads, and makes the stand-in server's self-signed certificate and trust store.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes" "$t/aapt/flat" "$t/generated-sources/r"
libs=()
packages=()
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$t/aapt/aar/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$scope" = main ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/aapt/flat/$name.zip"
        libs+=(-R "$t/aapt/flat/$name.zip")
      fi
    fi
  done
done
aapt2 compile --dir "$base/src/main/res" -o "$t/aapt/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${libs[@]}" -R "$t/aapt/flat/app.zip" -A "$base/src/main/assets" \
  --java "$t/generated-sources/r" --extra-packages "$extra" -o "$t/aapt/resources.apk"

# The stand-in server's certificate, with the host names of stubs/hosts in its SAN
if [ ! -e "$t/stub-truststore.p12" ]; then
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$base/stubs/hosts")
  keytool -genkeypair -keystore "$t/stub-keystore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" -ext "san=$san" >/dev/null 2>&1
  keytool -exportcert -keystore "$t/stub-keystore.p12" -storepass changeit -alias stub -file "$t/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$t/stub-truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$t/stub.cer" >/dev/null 2>&1
fi
