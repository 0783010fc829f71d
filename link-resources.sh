#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, and links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.ap_ (read by Robolectric), writing each library's R.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/assets
mkdir -p target/aar-x target/classes target/generated-sources/r target/assets
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
	dir=target/aar-x/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d target/classes
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	if [ -d "$dir/res" ]; then
		# aapt 1 refuses the short <id name="..."/> form; the long form means the same.
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
		res+=(-S "$dir/res")
		packages+=":$package"
	fi
done
cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
	-M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	"${res[@]}" -A target/assets \
	-J target/generated-sources/r --extra-packages "$packages" \
	-F target/resources.ap_
