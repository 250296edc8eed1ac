#!/bin/bash
# Runs the example against the stand-ins: two LAN printers on loopback (stubs/LanPrinterStub.java)
# or, with "drawer", the cash drawer in its own network namespace (stubs/drawer-netns.sh).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
if [ "${1:-}" = drawer ]; then
	bash stubs/drawer-netns.sh java -cp "$CP" example.Example TCP:10.213.0.2 DK-AirCash-W
else
	(sleep 2; java -cp "$CP" -Dprinter.search.address=127.255.255.255 example.Example) \
		| java -cp "$CP" stubs.LanPrinterStub 127.0.0.2 127.0.0.3
fi
