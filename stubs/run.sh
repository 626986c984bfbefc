#!/usr/bin/env bash
# Runs one crawler's real main against the stand-ins (not part of the product):
#   stubs/run.sh <crawler>
# Starts the ingestion stand-in seeded from stubs/data/<crawler>-seed.json and the remote service
# stand-in, runs the crawler until ingestion has no job waiting or leased, stops everything and
# prints what ingestion received (files under stubs/out/).
set -euo pipefail
cd "$(dirname "$0")/.."
crawler=${1:?usage: stubs/run.sh <crawler>}

# crawler -> service stand-in class, crawler main class, service data file, service port (as in the seed's endpoint)
case "$crawler" in
    github) stub=GithubStub; main=com.torrotro.agatha.crawlers.github.GithubCrawler; data=stubs/data/github.json; port=18081 ;;
    zendesk) stub=ZendeskStub; main=com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler; data=stubs/data/zendesk.json; port=18086 ;;
    travis) stub=TravisStub; main=com.torrotro.agatha.crawlers.travis.TravisCrawler; data=stubs/data/travis.json; port=18085 ;;
    jira) stub=JiraStub; main=com.torrotro.agatha.crawlers.jira.JiraCrawler; data=stubs/data/jira.json; port=18089 ;;
    bitbucketserver) stub=BitbucketServerStub; main=com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler; data=stubs/data/bitbucketserver.json; port=18083 ;;
    bitbucket) stub=BitbucketStub; main=com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler; data=stubs/data/bitbucket.json; port=18082 ;;
    *) echo "unknown crawler: $crawler" >&2; exit 2 ;;
esac

# build when the classes or the classpath are missing or older than a source file
cp_file=target/run-classpath.txt
if [ ! -f "$cp_file" ] || [ -n "$(find . -path ./target -prune -o \( -name '*.java' -o -name pom.xml \) -newer "$cp_file" -print -quit)" ]; then
    mvn -q -DskipTests test-compile
    mvn -q dependency:build-classpath -Dmdep.outputFile="$cp_file"
fi
cp="target/test-classes:target/classes:$(cat "$cp_file")"

export XLINSIGHT_API_PASSWORD=${XLINSIGHT_API_PASSWORD:-admin}
export XLINSIGHT_INGESTION_REST_HOST=localhost
export XLINSIGHT_INGESTION_REST_PORT=${XLINSIGHT_INGESTION_REST_PORT:-8443}
export XLINSIGHT_CRAWLER_RETRY_DELAY_MIN=${XLINSIGHT_CRAWLER_RETRY_DELAY_MIN:-0}
out=stubs/out
rm -rf "$out" && mkdir -p "$out"
pids=()
trap 'for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done' EXIT

java -cp "$cp" com.torrotro.stubs.IngestionStub "$XLINSIGHT_INGESTION_REST_PORT" "stubs/data/$crawler-seed.json" "$out" >"$out/ingestion.log" 2>&1 &
pids+=($!)
java -cp "$cp" "com.torrotro.stubs.$stub" "$port" "$data" >"$out/service.log" 2>&1 &
pids+=($!)
for _ in $(seq 100); do [ -f "$out/summary.txt" ] && break; sleep 0.2; done

java --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
    --add-exports java.base/sun.security.util=ALL-UNNAMED \
    -Djavax.net.ssl.trustStore=stubs/localhost.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
    -Djavax.net.ssl.trustStoreType=PKCS12 -cp "$cp" "$main" >"$out/crawler.log" 2>&1 &
crawler_pid=$!
pids+=($crawler_pid)

# ingestion writes summary.txt after every request, its first line "idle: true|false";
# idle on two polls in a row (or the crawler ended, or RUN_TIMEOUT seconds passed) ends the run
idle=0
for _ in $(seq "${RUN_TIMEOUT:-300}"); do
    sleep 1
    if grep -q '^idle: true' "$out/summary.txt"; then idle=$((idle + 1)); else idle=0; fi
    if [ "$idle" -ge 2 ] || ! kill -0 "$crawler_pid" 2>/dev/null; then break; fi
done

kill -TERM "$crawler_pid" 2>/dev/null || true
for _ in $(seq 30); do kill -0 "$crawler_pid" 2>/dev/null || break; sleep 0.5; done
kill -KILL "$crawler_pid" 2>/dev/null || true

echo "== what ingestion received ($out/: records.json, probe-results.json, dead-letters.json, *.log)"
cat "$out/summary.txt"
