#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin has
# copied every AAR of the build into target/aar/main/ (compile+runtime scope) and
# target/aar/test/ (test scope only); each X.aar is unzipped here to X/.
#  1. puts the classes of each AAR (classes.jar and libs/*.jar) into target/classes
#     (test-scope AARs: target/test-classes), so that kotlinc, javac and surefire see them;
#  2. runs aapt over src/main/res plus each AAR's res/, writing R.java for the app
#     and for every library package that has resources, and target/resources.ap_
#     (the binary resources that Robolectric loads, see test_config.properties).
#  3. copies src/main/java to target/src-main, less the sources named in EXCLUDED
#     (paths under src/main/java, one a line), which don't compile yet.
# usage: android-prep.sh BASEDIR BUILDDIR APP_PACKAGE FRAMEWORK_RES_APK [SKIP_RES] [EXCLUDED]
#   SKIP_RES: comma-separated artifactIds whose res/ aapt 10 cannot compile; their
#   classes stay on the class path, their resources (and R class) are left out.
set -euo pipefail
base=$1; build=$2; pkg=$3; fw=$4; skip_res=",${5:-},"
aar=$build/aar; gen=$build/generated-sources/aapt
manifest=$base/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$build/classes" "$build/test-classes" "$gen"

rm -rf "$build/src-main"; cp -r "$base/src/main/java" "$build/src-main"
for f in ${6:-}; do rm -f "$build/src-main/$f"; done

unpack_classes() { # dir-of-unpacked-aar dest
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # all of it, META-INF/*.kotlin_module too (kotlinc needs it for top-level functions)
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  return 0
}

for a in "$aar"/main/*.aar "$aar"/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
done

res_args=(); res_dirs=(); pkgs=()
for d in "$aar"/main/*/; do
  d=${d%/}
  unpack_classes "$d" "$build/classes"
  name=${d##*/}; aid=${name%-*}
  if [[ $skip_res == *",$aid,"* ]]; then echo "android-prep: res of $name left out"; continue; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # AAR values are written for aapt2; make them palatable to aapt1:
    #  <id name="x"/>                      -> <item type="id" name="x"/>
    #  <attr format="f" name="android:x"/> -> <attr name="android:x"/> (no re-definition)
    rs=$build/aar-res/${d##*/}
    rm -rf "$rs"; mkdir -p "${rs%/*}"; cp -r "$d/res" "$rs"
    find "$rs" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
    res_args+=(-S "$rs"); res_dirs+=("$rs"); pkgs+=("$p")
  fi
done
if [ -d "$aar/test" ]; then
  for d in "$aar"/test/*/; do unpack_classes "${d%/}" "$build/test-classes"; done
fi

# aapt 10 (aapt1) rejects res/navigation/ ("invalid resource directory name").
# Stage the app's res/: navigation/*.xml become xml/*.xml, @navigation/ refs
# become @xml/, and after aapt R.java gets a class navigation that names the
# same ids (NavInflater reads any XML resource id).
stage=$build/res-staged
rm -rf "$stage"; app_res=(); nav=()
if [ -d "$base/src/main/res" ]; then
  cp -r "$base/src/main/res" "$stage"
  nav=()
  for dir in "$stage"/navigation*; do
    [ -d "$dir" ] || continue
    q=${dir##*/navigation}; mkdir -p "$stage/xml$q"
    for f in "$dir"/*.xml; do
      n=$(basename "$f" .xml)
      [ -e "$stage/xml$q/$n.xml" ] && { echo "res clash: xml$q/$n.xml and navigation$q/$n.xml" >&2; exit 1; }
      mv "$f" "$stage/xml$q/"; nav+=("$n")
    done
    rmdir "$dir"
  done
  if [ ${#nav[@]} -gt 0 ]; then
    { grep -rl '@navigation/' "$stage" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'
  fi
  app_res=(-S "$stage")
fi
# aapt1 accepts @id/x only after x was defined (aapt2 allows forward references):
# declare every id named anywhere (app and AAR res) in one generated values file.
mkdir -p "$stage/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE "@\+?id/[A-Za-z0-9_.]+" "$stage" "${res_dirs[@]}" \
    | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$stage/values/zz_generated_ids.xml"
app_res=(-S "$stage")

extra=$(IFS=:; echo "${pkgs[*]:-}")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$fw" "${app_res[@]}" "${res_args[@]}" \
  -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$build/resources.ap_"
# R.navigation.X = R.xml.X, in every generated R.java
if [ ${#nav[@]} -gt 0 ]; then
  names=$(printf '%s\n' "${nav[@]}" | sort -u)
  find "$gen" -name R.java | while read -r r; do
    body=""
    for n in $names; do body+="    public static final int $n = xml.$n;"$'\n'; done
    # insert before the last closing brace of class R
    sed -i '$d' "$r"
    printf '  public static final class navigation {\n%s  }\n}\n' "$body" >> "$r"
  done
fi
echo "android-prep: ${#pkgs[@]} library resource packages, R.java for $pkg${extra:+:$extra}"
