#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AARs' classes on the class path, compiles
# the app's and the libraries' resources with Debian's aapt into target/resources.ap_ (what
# Robolectric loads), pins the ids of the committed R.java, and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/gen $T/res-app
mkdir -p $T/aar/x $T/gen $T/classes $T/test-classes

res_dirs=()
packages=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/classes
  case "$aar" in */test/*) [ -e "$T/aar/main/$name.aar" ] && continue; out=$T/test-classes ;; esac
  x=$T/aar/x/$name
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
  for lib in "$x"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$out"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  # Only the libraries whose classes read their own R class get one.
  if [ -f "$x/classes.jar" ] && [ "$(unzip -p "$x/classes.jar" | grep -acF "${pkg//.//}/R\$" || true)" != 0 ]; then
    packages+=("$pkg")
  fi
  [ -d "$x/res" ] || continue
  # What aapt1 against API 29 cannot read, rewritten on this unzipped copy.
  find "$x/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
  macros=$(cat "$x"/res/values/*.xml 2>/dev/null | sed -n 's/.*<macro name="\([^"]*\)">\([^<]*\)<\/macro>.*/s|@macro\/\1"|\2"|g;s|>@macro\/\1<|>\2<|g/p' || true)
  find "$x/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e "${macros:-s/^\$^//}" -e '/<macro name=/d' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' \
    -e 's|<attr name="android:\([^"]*\)" format="[^"]*"|<attr name="android:\1"|g' \
    -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|g'
  find "$x/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
  res_dirs+=(-S "$x/res")
done

# The app's resources, with a public.xml that keeps every id R.java gives to what res/ defines.
cp -r src/main/res $T/res-app
R=src/main/java/com/melvolor/wallcard/R.java
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '/static final class/ { type = $5 }
       /public static int/ { gsub(/;/, ""); print type, $4, $6 }' $R |
  while read -r type name id; do
    if [ "$type" = id ]; then
      echo "  <item type=\"id\" name=\"$name\"/>"
    elif [ "$type" = style ]; then
      name=${name//_/.}
      grep -rqs "<style name=\"$name\"" $T/res-app/values* || continue
    elif [ "$type" = string ] || [ "$type" = color ]; then
      grep -rqs "<$type name=\"$name\"" $T/res-app/values* || continue
    else
      ls $T/res-app/$type*/$name.* >/dev/null 2>&1 || continue
    fi
    echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > $T/res-app/values/public.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res-app "${res_dirs[@]}" \
  -A src/main/assets -I $FRAMEWORK -J $T/gen --extra-packages "$extra" -F $T/resources.ap_
# The committed R.java is the app's only R class.
rm -f $T/gen/com/melvolor/wallcard/R.java
find $T/gen -name R.java > $T/gen/sources.txt
javac -nowarn -d $T/classes @$T/gen/sources.txt
