#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (StandIn.java: the back end, Mojang, the Forge installer) and runs,
# against them, the tests (test) or the installer (start). The JVM reaches them through the hosts file
# stubs/hosts and the trust store that the stand-in makes; no URL in the code changes.
#   bash stubs/run.sh test    build the jar and run the tests (under Xvfb)
#   bash stubs/run.sh start   start the installer, in the current folder, from target/'s jar
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$root/stubs/work"
log="$root/stubs/work/stand-in.log"
java "$root/stubs/StandIn.java" "$root/stubs" > "$log" 2>&1 &
standin=$!
trap 'kill $standin 2>/dev/null || true' EXIT
until grep -q "stand-in ready" "$log"; do
  kill -0 $standin 2>/dev/null || { cat "$log"; echo "the stand-in did not start"; exit 1; }
  sleep 0.5
done
echo "stand-in started; it logs each request to $log"
case "${1:-}" in
  test) cd "$root" && xvfb-run -a mvn -B package ;;
  start) java -Djdk.net.hosts.file="$root/stubs/hosts" \
    -Djavax.net.ssl.trustStore="$root/stubs/work/truststore.jks" -Djavax.net.ssl.trustStorePassword=changeit \
    -jar "$root/target/lanbevel-installer-1.0.jar" ;;
  *) echo "usage: bash stubs/run.sh test|start"; exit 2 ;;
esac
