#!/bin/sh
# Starts the outside-services stand-in (forecast and map tiles) on 127.0.0.1:PORT.
# Point the mod at it: realLifeApiUrl http://127.0.0.1:PORT/v1/forecast,
# realLifeTileUrl http://127.0.0.1:PORT/tiles/{z}/{x}/{y}.png
set -e
cd "$(dirname "$0")/.."
out=target/services-classes
src=stubs/src/main/java/standin/services/ServicesStandIn.java
if [ ! -f $out/standin/services/ServicesStandIn.class ] || [ $src -nt $out/standin/services/ServicesStandIn.class ]; then
    javac -d $out $src
fi
exec java -Djava.awt.headless=true -cp $out standin.services.ServicesStandIn "${1:?usage: stubs/services.sh PORT}"
