set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/aapt $T/aars $T/classes
RES=""
PKGS=""
for f in $T/aar-files/*.aar; do
  n=$(basename $f .aar); d=$T/aars/$n
  if [ ! -d $d ]; then mkdir -p $d && (cd $d && unzip -qo ../../aar-files/$n.aar); fi
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../aars/$n/classes.jar || true)
  for l in $d/libs/*.jar; do [ -f "$l" ] && (cd $T/classes && unzip -qo ../../$l || true); done
  if [ -d "$d/res" ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find $d/res -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    RES="$RES -S $d/res"
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
# Debian's aapt knows the API 29 framework: it gets the manifest without the newer attributes
# (Robolectric and the device read the full one).
mkdir -p $T/aapt && sed -e '/android:localeConfig=/d' -e '/android:dataExtractionRules=/d' \
  -e 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml -A src/main/assets -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/aapt \
  --extra-packages "${PKGS#:}"
