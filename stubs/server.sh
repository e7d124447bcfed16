#!/usr/bin/env bash
# Starts the station server here the way it starts at a lab: from the exploded classes (working directory /, see
# ResourceUtils), with stubs/bin on PATH for the Windows host's commands, and the cloud names pointed at the local
# cloud stand-in (stubs/hosts; its certificate trusted through stubs/target/truststore.p12, made by stubs/start.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-"$(dpkg --print-architecture)" | sort -V | tail -n 1)
export JAVA_HOME PATH="$PWD/stubs/bin:$JAVA_HOME/bin:$PATH"
mvn -B -q install -DskipTests -pl 001_dentalstation -am
# The JVM then resolves names from this file alone: add this machine's own name.
mkdir -p stubs/target && { cat stubs/hosts; echo "127.0.0.1 $(hostname)"; } > stubs/target/hosts
exec mvn -B -pl 001_dentalstation spring-boot:run -Dspring-boot.run.workingDirectory=/ \
    -Dspring-boot.run.jvmArguments="-Djdk.net.hosts.file=$PWD/stubs/target/hosts -Djavax.net.ssl.trustStore=$PWD/stubs/target/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" "$@"
