#!/usr/bin/env bash
# Unpacks the libraries that dependency:copy-dependencies put in target/deps: every class into target/classes
# (packaged as this module's jar), each AAR's res/ and manifest into target/aars/<name>/ for aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars classes test-libs && mkdir -p aars classes test-libs
for f in deps/*.aar deps/*.jar; do
    [ -e "$f" ] || continue
    name=$(basename "${f%.*}")
    jars=$f
    if [[ $f == *.aar ]]; then
        unzip -q -o "$f" -d "aars/$name"
        jars=$(ls "aars/$name"/classes.jar "aars/$name"/libs/*.jar 2>/dev/null || true)
        # aapt (v1) reads neither <id name=".."/> nor a format on attrs of the android namespace
        for v in "aars/$name"/res/values*/*.xml; do
            [ -e "$v" ] || continue
            sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                   -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
                   -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' "$v"
        done
    fi
    for j in $jars; do unzip -q -o "$j" -d classes -x 'META-INF/*' 2>/dev/null || true; done
done
for f in test-deps/*.aar; do unzip -p "$f" classes.jar > tmp.jar && unzip -q -o tmp.jar -d test-libs -x 'META-INF/*' && rm tmp.jar; done
