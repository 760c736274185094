#!/usr/bin/env bash
# Builds the processor jar and runs KSP's own command line with it over example/ and stubs/.
# The generated sources land under target/example-ksp/ (java/ and kotlin/).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/ksp.classpath
jar=target/processor-1.0.0.jar
stdlib=$(tr ':' '\n' < target/ksp.classpath | grep '/kotlin-stdlib-[0-9.]*\.jar$')
out=target/example-ksp
rm -rf "$out"
java -cp "$(cat target/ksp.classpath)" com.google.devtools.ksp.cmdline.KSPJvmMain \
    -module-name=example -jvm-target=17 -language-version=2.3 -api-version=2.3 \
    -jdk-home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" \
    -source-roots=example:stubs -libraries="$jar:$stdlib" \
    -processor-options=isFinalEventProcessing=true:versionName=1.0.0 \
    -project-base-dir=. -output-base-dir="$out" -caches-dir="$out/caches" \
    -class-output-dir="$out/classes" -kotlin-output-dir="$out/kotlin" \
    -java-output-dir="$out/java" -resource-output-dir="$out/resources" \
    "$jar"
find "$out/java" "$out/kotlin" -type f | sort
