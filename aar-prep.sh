#!/usr/bin/env bash
# Makes the AAR dependencies that Maven resolved usable by javac, aapt and Robolectric.
# Run by exec-maven-plugin in generate-sources (see pom.xml) with:
#   $1 build directory (target)
#   $2 runtime AARs, ':'-separated, in Maven's dependency order (app's direct deps first)
#   $3 test-only AARs, ':'-separated (androidx.test:monitor etc. brought by Robolectric)
#   $4 class path holding jarjar (the exec plugin's own dependencies)
# It
#   - unzips each AAR into target/aars/NN-name/
#   - rewrites androidx.{annotation,collection,core,fragment} references in runtime AARs
#     to their android.support.* twins (play-services-* 17.0.0 is AndroidX-built, but the app
#     is on the support library; AndroidX itself is excluded in the pom)
#   - unzips classes.jar and libs/*.jar of runtime AARs into target/classes and of
#     test-only AARs into target/test-classes (Maven puts no AAR on a class path)
#   - runs aapt once over src/main/res plus every AAR's res/ (first -S wins on a clash),
#     writing R.java for the app and each library package into target/generated-sources/r
#     and the compiled resources to target/resources.ap_
#   - writes com/android/tools/test_config.properties into target/test-classes for Robolectric
set -euo pipefail

T=$(mkdir -p "$1" && cd "$1" && pwd)
AARS=$2 TEST_AARS=$3 TOOLCP=$4
BASE=$(cd "$(dirname "$0")" && pwd)
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# the installed app id (manifest package) is com.Smartcab.Cabit; the code's R stays in com.fenroLix
R_PACKAGE=com.fenroLix
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f "$FRAMEWORK" ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  if [ "$(id -u)" != 0 ] || ! command -v apt-get >/dev/null; then
    echo "aar-prep: missing ${need[*]}: run apt-get install -y ${need[*]}" >&2; exit 1
  fi
  echo "aar-prep: apt-get install ${need[*]}"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

cat > "$T/aars/dejetify.rules" <<'EOF'
rule androidx.annotation.** android.support.annotation.@1
rule androidx.collection.** android.support.v4.util.@1
rule androidx.core.app.** android.support.v4.app.@1
rule androidx.core.os.** android.support.v4.os.@1
rule androidx.core.graphics.drawable.** android.support.v4.graphics.drawable.@1
rule androidx.fragment.app.** android.support.v4.app.@1
EOF
# support 28 ships a few androidx.* classes of its own (versionedparcelable, media, browser,
# core.graphics.drawable.IconCompatParcelizer), so only these packages mark an AndroidX-built jar
JETIFIED='androidx/(annotation|collection|fragment|core/app|core/os)/'

res=() pkgs="" i=0
unpack() {  # $1 aar, $2 class output dir, $3 "main" or "test"
  i=$((i + 1))
  local d; d="$T/aars/$(printf %02d $i)-$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  if [ "$3" = main ] && [ -f "$d/classes.jar" ] && grep -qaE "$JETIFIED" <(unzip -p "$d/classes.jar"); then
    java -cp "$TOOLCP" org.pantsbuild.jarjar.Main process "$T/aars/dejetify.rules" "$d/classes.jar" "$d/classes-dejetified.jar"
    if grep -qaP 'androidx/(?!versionedparcelable/)' <(unzip -p "$d/classes-dejetified.jar"); then
      echo "aar-prep: $1 still references AndroidX after dejetifying: extend the rules" >&2; exit 1
    fi
    mv "$d/classes-dejetified.jar" "$d/classes.jar"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  [ "$3" = main ] || return 0
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  local p; p=$(package_of "$d/AndroidManifest.xml")
  case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs${pkgs:+:}$p" ;; esac
}

IFS=: read -ra main_aars <<< "$AARS"
IFS=: read -ra test_aars <<< "$TEST_AARS"
for a in "${main_aars[@]}"; do if [ -n "$a" ]; then unpack "$a" "$T/classes" main; fi; done
for a in "${test_aars[@]}"; do if [ -n "$a" ]; then unpack "$a" "$T/test-classes" test; fi; done

assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res[@]}" "${assets[@]}" \
  --custom-package "$R_PACKAGE" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$R_PACKAGE
EOF
echo "aar-prep: ${#main_aars[@]} AARs (+${#test_aars[@]} test-only); R for $R_PACKAGE and ${pkgs//:/ }" | fold -s -w 150
