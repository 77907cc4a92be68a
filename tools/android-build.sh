#!/bin/bash
# Android build steps that Maven has no plugin for; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR (transitive ones too) to target/aar/ and
# kotlin-android-extensions + kotlin-compiler-embeddable to target/kae-lib/.
#  1. Explodes the AARs and unpacks their classes.jar (and libs/*.jar) into target/classes, where
#     kotlinc, javac and surefire all find them (Maven puts no AAR on any class path).
#  2. Compiles src/main/res plus every AAR's res with Debian's aapt into target/resources.ap_
#     (assets included) and R.java for the app package and for each AAR package that has
#     resources (all with the same, final ids) into target/generated-sources/r.
#  3. Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
#  0. Links every source of src/main/java and stubs/ into target/sources, less the paths listed in
#     build-excludes.txt (a file or a folder a line; # starts a comment).
#  4. Builds target/kae-plugin.jar: kotlin-android-extensions whose ComponentRegistrar is replaced
#     by one that registers only the synthetic views, without the "no longer supported" error the
#     original reports (and so fails the build with) since Kotlin 1.8.
# Usage: android-build.sh <basedir> <build dir> <R package> <java.home>
set -euo pipefail
BASE=$1 OUT=$2 PKG=$3 JDK=$4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXPLODED=$OUT/aar-exploded GEN=$OUT/generated-sources/r

unpack() { # zip dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && "$JDK/bin/jar" xf "$1"); fi
}

# 0. sources
SRC=$OUT/sources
rm -rf "$SRC" && mkdir -p "$SRC"
excludes=()
if [ -f "$BASE/build-excludes.txt" ]; then
  while IFS= read -r line; do
    line=${line%%#*}; line=$(echo "$line" | xargs)
    if [ -n "$line" ]; then excludes+=("$BASE/${line%/}"); fi
  done < "$BASE/build-excludes.txt"
fi
for root in "$BASE/src/main/java" "$BASE/stubs"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
    f=${f#./} full=$root/$f skip=
    for e in "${excludes[@]}"; do
      case "$full" in "$e"|"$e"/*) skip=1; break;; esac
    done
    if [ -z "$skip" ]; then mkdir -p "$SRC/$(dirname "$f")"; ln -s "$full" "$SRC/$f"; fi
  done
done

# 1. AARs
rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$OUT"/aar/*.aar; do
  d=$EXPLODED/$(basename "$aar" .aar)
  unpack "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unpack "$j" "$OUT/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then  # the library's classes use its R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# the stand-ins in stubs/ for libraries whose R the code reads (FlowLayout, the emoticon keyboard)
pkgs+=(com.zhy.view.flowlayout com.keyboard.view)

# 2. resources
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res[@]}" "${assets[@]}" \
  --custom-package "$PKG" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$OUT/resources.ap_"

# 3. Robolectric's build-system config
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS

# 4. kotlin-android-extensions without the error
S=$OUT/kae-plugin
rm -rf "$S" && mkdir -p "$S/src"
unpack "$(echo "$OUT"/kae-lib/kotlin-android-extensions-*.jar)" "$S/classes"
cat > "$S/src/SyntheticViewsRegistrar.java" <<'JAVA'
package kae;

import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.com.intellij.mock.MockProject;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

@SuppressWarnings("deprecation") // ComponentRegistrar: the K1 plugin API
public final class SyntheticViewsRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, false, project);
    }
}
JAVA
"$JDK/bin/javac" -nowarn -d "$S/classes" -cp "$(echo "$OUT"/kae-lib/*.jar | tr ' ' :)" "$S/src/SyntheticViewsRegistrar.java"
echo kae.SyntheticViewsRegistrar > "$S/classes/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
(cd "$S/classes" && "$JDK/bin/jar" cf "$OUT/kae-plugin.jar" .)
