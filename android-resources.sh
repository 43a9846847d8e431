#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar. It puts each AAR's
# classes into target/classes for javac and surefire, links every AAR's res with the app's res into
# the resource table that Robolectric loads (target/resources.ap_), with the ids of the committed
# R.java files, and writes the R classes of the libraries into target/android/gen.
set -euo pipefail
cd "$(dirname "$0")"
out=target/android
rm -rf "$out"
mkdir -p "$out/aar" "$out/flat" "$out/gen" target/classes/com/android/tools

# The committed R.java files keep their ids: each becomes a stable id of the table.
awk '
    match($0, /static final class [a-z]+/) { type = substr($0, RSTART + 19, RLENGTH - 19) }
    match($0, /public static int [A-Za-z0-9_]+ = (0x[0-9a-f]+|[0-9]+);/) {
        split(substr($0, RSTART + 18, RLENGTH - 19), part, " = ")
        name = part[1]
        if (type == "style") gsub(/_/, ".", name)
        id = part[2] ~ /^0x/ ? part[2] : sprintf("0x%08x", part[2])
        print "com.lorlanex.aiteacher:" type "/" name " = " id
    }' src/main/java/com/lorlanex/aiteacher/R.java src/main/java/androidx/recyclerview/R.java \
    > "$out/stable-ids.txt"

resources=()
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
        resources+=(-R "$out/flat/$name.zip")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ]; then packages+=("$package"); fi
done

aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
aapt2 link --auto-add-overlay \
    --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets \
    "${resources[@]}" -R "$out/flat/app.zip" \
    --stable-ids "$out/stable-ids.txt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --java "$out/gen" \
    -o target/resources.ap_
# The committed R.java files stand for these two.
rm -f "$out/gen/com/lorlanex/aiteacher/R.java" "$out/gen/androidx/recyclerview/R.java"

cat > target/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorlanex.aiteacher
EOF
