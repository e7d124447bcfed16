#!/usr/bin/env bash
# Starts the stand-in CNC mill (stubs/cnc-mill): a mill's control host on UDP 10610 that waits for the station's
# scan (/cncUdpOperate/scanCnc) and connect (/cncUdpOperate/connectCnc), then registers and takes commands.
# Arguments, all optional: udpPort cncMark hardwareCode subModel siloCount (10610 CNC-1 SN-1 2-7-1 6).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-"$(dpkg --print-architecture)" | sort -V | tail -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q compile -pl stubs/cnc-mill
mvn -B -q dependency:build-classpath -f stubs/cnc-mill/pom.xml -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java -cp "stubs/cnc-mill/target/classes:$(cat stubs/cnc-mill/target/classpath.txt)" standin.mill.MillStandIn "$@"
