#!/usr/bin/env bash
# Puts the AARs of aars.txt on the class path (Maven can't): fetches them, unzips their jars into
# target/classes (test ones into target/test-classes), links all resources with aapt and compiles
# the libraries' R classes. Run by maven-antrun in generate-sources: aars.sh <local repo> <offline>.
set -euo pipefail
repo=$1; offline=$2
t=$PWD/target/aar; stamp=$t/.stamp
if [ -f $stamp ] && [ -z "$(find aars.txt pom.xml aars.sh src/main/res src/main/AndroidManifest.xml -newer $stamp)" ]; then exit 0; fi
rm -rf $t target/generated-sources/r; mkdir -p $t/res target/classes target/test-classes target/generated-sources/r
items=""
while read -r gav scope; do
  IFS=: read -r g a v <<<"$gav"
  items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
  items+="<outputDirectory>$t/${scope:-main}</outputDirectory></artifactItem>"
done < aars.txt
cat > $t/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
POM
flags=(-q -B -f $t/pom.xml -Dmaven.repo.local="$repo")
if [ "$offline" = true ]; then flags+=(-o); fi
mvn "${flags[@]}" dependency:copy
S=(); pkgs=()
for f in $t/main/*.aar $t/test/*.aar; do
  d=$t/x/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  out=target/classes; if [[ $f == $t/test/* ]]; then out=target/test-classes; fi
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out; fi; done
  if [[ $f == $t/main/* ]] && [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    r=$t/res/$(basename $d); cp -r $d/res $r
    grep -rl 'lStar' $r | xargs -r sed -i '/android:lStar/d' || true
    grep -rl '<id name=' $r | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' || true
    S+=(-S $r); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -m -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_
rm target/generated-sources/r/com/torvavia/vpn/R.java
grep -rl 'ColorStateListItem_lStar' target/generated-sources/r | xargs -r sed -i \
  's#\(int ColorStateListItem_lStar *= *\([^;]*\);\)#\1 public static final int ColorStateListItem_android_lStar=\2;#' || true
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
mkdir -p target/test-classes/com/android/tools
echo "android_resource_apk=$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
touch $stamp
