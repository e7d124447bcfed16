#!/usr/bin/env bash
# Runs 002_alists' example (StsExample) against the STS stand-in (stubs/sts): builds both (no install), starts the
# stand-in on a free loopback port with a self-signed certificate it makes (stubs/target/sts), runs the example with
# that certificate trusted, then stops the stand-in. Argument: the role ARN to ask for (default: the role the
# stand-in knows; any other gets the stand-in's "role not exists" error).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-"$(dpkg --print-architecture)" | sort -V | tail -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
role=acs:ram::1000000000000000:role/oss-temp
work=stubs/target/sts
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -pl 002_alists -am
mkdir -p "$work" && rm -f "$work/endpoint"
java -cp stubs/sts/target/classes standin.sts.StsStandIn "$work" 0 "$role" &
sts=$!
trap 'kill $sts' EXIT
while [ ! -s "$work/endpoint" ]; do sleep 0.2; done
java -Djavax.net.ssl.trustStore="$work/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "002_alists/target/classes:002_alists/target/test-classes:$(cat 002_alists/target/classpath.txt)" \
    com.prinono.references.alists.StsExample "$(cat "$work/endpoint")" "${1:-$role}"
