#!/bin/bash
# Usage: tools/exclusions.sh [DIR] [--fresh]
# Compiles the app module offline (kotlinc then javac; no kapt, no tests) and puts every file of
# src/main/java that fails on app/excluded-sources.txt, until the build compiles. --fresh recomputes the
# list from scratch (keeping its "left out for good" section): run it after adding classes.
D=$(cd "${1:-$(dirname "$0")/..}" && pwd); cd "$D" || exit 1
EX=app/excluded-sources.txt
# --fresh keeps the "left out for good" section (from its marker line to the end: files README lists)
[ "$2" = "--fresh" ] && { sed -n '/^# left out for good/,$p' $EX > $EX.keep; mv $EX.keep $EX; }
[ -d android-deps/target/aar/exploded ] || mvn -o -B -q install -DskipTests -pl .,android-deps || exit 1
LOG=$D/app/iterate.log
for i in $(seq 1 40); do
  rm -rf app/target/classes app/target/kaptStubs app/target/kapt3
  mvn -o -B generate-sources kotlin:compile@compile compiler:compile -pl app > $LOG 2>&1
  if grep -q 'BUILD SUCCESS' $LOG; then echo "clean after $i rounds; $(wc -l < $EX) files excluded"; exit 0; fi
  new=$(grep -oE "^\[ERROR\] $D/app/target/src-main/[^:]+\.(kt|java)" $LOG | sed "s#^\[ERROR\] $D/app/target/src-main/##" | sort -u)
  if [ -z "$new" ]; then echo "errors not attributable to a file of src/main/java:"; grep -E '^e:|ERROR' $LOG | head -30; exit 1; fi
  bad=$(for f in $new; do [ -f src/main/java/$f ] || echo $f; done)
  if [ -n "$bad" ]; then echo "errors in files outside src/main/java (stubs?), fix them:"; grep -E "ERROR.*($(echo $bad | tr ' ' '|'))" $LOG | head -30; exit 1; fi
  echo "round $i: $(echo "$new" | wc -l) files excluded"
  { echo "$new"; sed '/^# left out for good/,$d' $EX; } | sort -u > $EX.new; sed -n '/^# left out for good/,$p' $EX >> $EX.new; mv $EX.new $EX
done
