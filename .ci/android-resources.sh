#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes or target/test-classes),
# makes R.java and the resources .ap_ with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar-unpacked"
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resargs=()
packages=()
for scope in main test; do
  dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    name="$(basename "$aar" .aar)"
    [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
    dir="$work/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 takes neither <id name="x"/> nor the framework attr android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#android:lStar#lStar#g' {} +
      if grep -rq 'lStar' "$dir/res" && ! grep -rq '<attr name="lStar"' "$dir/res"; then
        mkdir -p "$dir/res/values" && printf '<resources><attr name="lStar" format="float"/></resources>\n' > "$dir/res/values/lstar.xml"
      fi
      resargs+=(-S "$dir/res")
      pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
      packages+=("$pkg")
    fi
  done
done
# aapt v1 rejects the API 34 values of foregroundServiceType.
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fenrevel.videoeditingkit
PROPS
