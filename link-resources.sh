#!/usr/bin/env bash
# Links src/main/res with the manifest through Debian's aapt2 into target/app.apk, which
# Robolectric loads, and fails when a linked id differs from the value in the app's own R.java.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aapt-r" && mkdir -p "$out/aapt-r" "$out/monitor"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    -o "$out/app.apk" --java "$out/aapt-r" "$out/res.zip"
ids() {
    awk '/ class [a-z]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
         / static final int / { line = $0; gsub(/[ \t;]/, "", line); sub(/.*int/, "", line)
                                split(line, pair, "="); print type, pair[1], tolower(pair[2]) }' "$1" | sort
}
if ! diff <(ids src/main/java/ru/sydevia/calendar/R.java) <(ids "$out/aapt-r/ru/sydevia/calendar/R.java"); then
    echo "Linked resource ids differ from R.java (< R.java, > aapt2)" >&2
    exit 1
fi
if [ -f "$out/monitor.aar" ]; then (cd "$out/monitor" && unzip -oq ../monitor.aar classes.jar); fi
