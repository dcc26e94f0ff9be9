#!/bin/sh
# Starts the phone stand-in (stubs/com/brarotra/revdash/standin/Phone.kt), which runs the app in a
# window; under Xvfb when there is no display. Build first (mvn test, or mvn -DskipTests package).
# Settings are -D options, e.g.: stubs/phone.sh -Drevdash.drive=stubs/drive-city-hall.csv -Drevdash.seconds=90
set -e
cd "$(dirname "$0")/.."
[ -s target/phone.classpath ] || mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.includeScope=compile -Dmdep.outputFile=target/phone.classpath
set -- java -Xmx4g -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "target/classes:src/test/resources:target/monitor/classes.jar:$(cat target/phone.classpath)" \
    com.brarotra.revdash.standin.PhoneKt
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 1024x600x24" "$@"; else exec "$@"; fi
