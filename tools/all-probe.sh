#!/bin/bash
# Usage: tools/all-probe.sh DIR [REGEX] : compile DIR with EVERY file taken off app/excluded-sources.txt (except
# its "left out for good" section) and print the errors of the files matching REGEX. The list is restored after.
D=$1; R=${2:-.}; cd "$D" || exit 1; F=app/excluded-sources.txt; cp $F /tmp/ap.$$
sed -n '/^# left out for good/,$p' /tmp/ap.$$ > $F
rm -rf app/target/classes
mvn -o -B generate-sources kotlin:compile@compile compiler:compile -pl app > $D/app/all-probe.log 2>&1
grep '^\[ERROR\] /' $D/app/all-probe.log | grep ':\[' | sed 's#.*src-main/##' | awk -F: '{print $1}' | sort | uniq -c | sort -rn | grep -E "$R"
grep -A2 '^\[ERROR\] /' $D/app/all-probe.log | sed 's#.*src-main/##' | grep -v '^--' | grep -E -A2 "^($R)" | head -300
cp /tmp/ap.$$ $F; rm -f /tmp/ap.$$
