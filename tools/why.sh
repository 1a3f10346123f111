#!/bin/bash
# Usage: why.sh DIR FILE   (FILE relative to src/main/java): compile DIR with FILE taken off the exclusion
# list and print FILE's errors. The list is restored afterwards.
D=$1; F=$2; cd "$D" || exit 1
cp app/excluded-sources.txt /tmp/why.$$; grep -vxF "$F" /tmp/why.$$ > app/excluded-sources.txt
rm -rf app/target/classes
mvn -o -B generate-sources kotlin:compile@compile compiler:compile -pl app > /tmp/why.$$.log 2>&1
grep -F "$F" /tmp/why.$$.log | grep ERROR | head -60
grep -q 'BUILD SUCCESS' /tmp/why.$$.log && echo "(compiles)"
cp /tmp/why.$$ app/excluded-sources.txt; rm -f /tmp/why.$$ /tmp/why.$$.log
