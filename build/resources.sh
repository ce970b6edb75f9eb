#!/usr/bin/env bash
# Unpacks the AARs (classes for the class path, res/ for linking) and runs aapt: R.java for the app,
# its libraries' packages and every AAR that carries resources, and target/app.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; x=$t/aar/x; mkdir -p $x $t/generated-sources/r $t/native
extra=com.pelnorex.poseestimation:com.dorrelix.library.common
res=()
for f in $t/aar/*.aar; do
  n=$(basename "$f" .aar); d=$x/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then
      # aapt reads <item type="id"> where aapt2 also takes <id>; Debian's framework-res.apk
      # predates android:lStar (API 31).
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>##; s#android:lStar="[^"]*"##g' {} +
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    extra="$extra:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/app.apk
# Native libraries that no package serves: small replacements from stubs/native, built for this machine.
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")"); jni="-I$jh/include -I$jh/include/linux"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 $jni -o "$t/native/lib$(basename "$c" .c).so" "$c"
done
