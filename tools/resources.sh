#!/usr/bin/env bash
# Resource pipeline, run by Maven in generate-sources (see pom.xml).
#  1. unpacks each AAR that Maven copied to target/aars/{main,test}: its classes.jar into
#     target/classes or target/test-classes, its res/ kept for aapt;
#  2. packs src/main/res with the AARs' res/ by Debian's aapt into target/resources.ap_, every
#     resource named in the committed R.java pinned to the id it has there (a public.xml made
#     from the committed R), and writes the AARs' own R classes;
#  3. fails when an id that aapt gave differs from a committed R.java;
#  4. writes com/android/tools/test_config.properties so that Robolectric finds the resources.
set -euo pipefail
base=$1
target=$base/target
framework=$2
out=$target/aapt
rm -rf "$out"
mkdir -p "$out/aar" "$out/pin/values" "$out/pass1" "$out/pass2" "$target/classes" \
    "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

res_dirs=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$out/aar/$name
        unzip -q -o "$aar" -d "$dir"
        # some AARs (support-v4) hold an empty classes.jar: unzip exits 11 there
        [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$classes" || [ $? = 11 ]; }
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")

committed=$base/src/main/java/de/calrorix/customer/R.java
assets=$base/src/main/assets
mkdir -p "$assets"
aapt_run() { # $1: R output dir, then extra options
    local dir=$1; shift
    aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "$@" \
        -S "$base/src/main/res" "${res_dirs[@]}" -A "$assets" -I "$framework" \
        -F "$target/resources.ap_" -J "$dir" --extra-packages "$extra"
}

# "type name id" for every resource of an R.java
ids_of() {
    awk '/static final class/ { type = $5 }
         /static final int [A-Za-z_0-9]+ *= *0x/ { gsub(/[=;]/, " "); print type, $5, $6 }' "$1"
}

# pass 1: which resources exist; pin those that the committed R names
aapt_run "$out/pass1"
# "type/R-name resource-name" (a style's name may hold dots where its R name has "_")
aapt dump resources "$target/resources.ap_" |
    sed -n 's|.*spec resource 0x[0-9a-f]* [^:]*:\([^/]*\)/\([^:]*\):.*|\1 \2|p' |
    awk '{ r = $2; gsub(/\./, "_", r); print $1 "/" r, $2 }' | sort > "$out/made.txt"
ids_of "$committed" | awk '{ print $1 "/" $2, $3 }' | sort > "$out/committed.txt"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    join "$out/made.txt" "$out/committed.txt" |
        awk '{ split($1, k, "/")
               if (k[1] == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", $2
               printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", k[1], $2, $3 }'
    echo '</resources>'
} > "$out/pin/values/public.xml"

# pass 2: the real pack, with the pins
aapt_run "$out/pass2" -S "$out/pin"

# every id aapt gave must equal the one in a committed R.java (transitionsbackport's R holds a
# few ids of its own that nothing reads)
status=0
for r in $(cd "$base/src/main/java" && find . -name R.java ! -path './com/ralsaro/*'); do
    made=$out/pass2/de/calrorix/customer/R.java
    join <(ids_of "$made" | awk '{ print $1 "/" $2, $3 }' | sort) \
         <(ids_of "$base/src/main/java/$r" | awk '{ print $1 "/" $2, $3 }' | sort) |
        awk -v r="$r" '$2 != $3 { print "resource id differs from " r ": " $1 " " $2 " (committed " $3 ")"; bad = 1 }
                       END { exit bad }' || status=1
done
[ $status = 0 ] || exit 1

# only the AARs' R classes are compiled; the committed R.java files stay the project's own
rm -rf "$target/generated-sources/aapt/android"
cp -r "$out/pass2/android" "$target/generated-sources/aapt/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=de.calrorix.customer
EOF
