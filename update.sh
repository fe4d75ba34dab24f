#!/bin/sh
# Installs a client update: downloads/update.jar (downloaded and checked by the client) takes the place of
# target/openbatoru.jar, and the client starts again, with $JAVA_HOME/bin/java if JAVA_HOME is set.
# The jar is replaced by a rename, so the client that runs this script may still be exiting meanwhile.
# -auto: run by the client, which exits right after; the output goes to update.log.
cd "$(dirname "$0")" || exit 1
if [ "$1" = "-auto" ]; then
    exec >>update.log 2>&1
fi
if [ ! -f downloads/update.jar ]; then
    echo "update.sh: downloads/update.jar is missing"
    exit 1
fi
cp downloads/update.jar target/openbatoru.jar.new && mv -f target/openbatoru.jar.new target/openbatoru.jar || exit 1
JAVA=java
if [ -n "$JAVA_HOME" ]; then
    JAVA="$JAVA_HOME/bin/java"
fi
exec "$JAVA" -Dprism.forceGPU=true --module-path target/lib --add-modules javafx.controls,javafx.web,javafx.swing -jar target/openbatoru.jar
