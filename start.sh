#!/usr/bin/env bash
# The start: builds the app, then runs MainActivity under Robolectric with the stand-ins of stubs/,
# driven by the commands on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/app"
mvn -B -q -f ../pom.xml install -DskipTests </dev/null >&2
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore de.galririo.scantopdf.Start
