#!/usr/bin/env bash
# Starts the stand-ins the station needs here: MongoDB (mongo-java-server, 127.0.0.1:27017), MinIO (S3Proxy,
# 127.0.0.1:9000) and the maker's cloud (stubs/cloud, ports 80 and 443). Runs until stopped (Ctrl-C).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-"$(dpkg --print-architecture)" | sort -V | tail -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
work=stubs/target
mkdir -p "$work" /tmp/dental-station-s3/dental-station
mvn -B -q install -DskipTests -pl stubs/mongo,stubs/cloud -am
[ -f "$work/s3proxy.jar" ] || mvn -B -q dependency:copy -Dartifact=org.gaul:s3proxy:2.1.0:jar:jar-with-dependencies \
    -DoutputDirectory="$work" -Dmdep.stripVersion=true -Dmdep.stripClassifier=true
if [ ! -f "$work/cloud.p12" ]; then
    names=$(awk '!/^#/ && $2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}' stubs/hosts)
    keytool -genkeypair -alias cloud -keyalg RSA -validity 3650 -dname CN=cloud-standin -ext "SAN=$names" \
        -keystore "$work/cloud.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias cloud -keystore "$work/cloud.p12" -storepass changeit -file "$work/cloud.crt"
    keytool -importcert -noprompt -alias cloud -file "$work/cloud.crt" -keystore "$work/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi
classpath() { mvn -B -q dependency:build-classpath -f "$1/pom.xml" -Dmdep.outputFile=target/classpath.txt >/dev/null && cat "$1/target/classpath.txt"; }
trap 'kill 0' EXIT
java -cp "stubs/mongo/target/classes:$(classpath stubs/mongo)" standin.mongo.MongoStandIn 27017 &
java -jar "$work/s3proxy.jar" --properties stubs/s3proxy.properties &
java -Dkeystore="$work/cloud.p12" -Dkeystore.password=changeit \
    -cp "stubs/cloud/target/classes:$(classpath stubs/cloud)" standin.cloud.CloudStandIn &
wait
