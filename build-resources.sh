#!/usr/bin/env bash
# Run by Maven (pom.xml) after it copies the AARs to target/aars: unpacks each, puts its classes in
# target/classes, and links the app's resources with theirs through Debian's aapt, which writes R to
# target/generated-sources/r and the compiled resources to target/resources.ap_ for Robolectric.
set -eu
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    (cd target/classes && jar xf "../../$dir/classes.jar")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt 10 takes no <id> tag in values files, only <item type="id">.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
