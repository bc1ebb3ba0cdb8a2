#!/usr/bin/env bash
# Builds and starts the stand-ins in the background: the real Kafka broker (KRaft) on 127.0.0.1:9092 and
# SearchStub.java on 127.0.0.1:10020. Pids go to target/stubs.pids, logs to target/kafka.log, search.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$PWD/target/project.cp"
mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/kafka.cp"
kafka_cp=$(cat target/kafka.cp)

rm -rf target/kafka-data
java -cp "$kafka_cp" kafka.tools.StorageTool format -t "$(java -cp "$kafka_cp" kafka.tools.StorageTool random-uuid)" -c stubs/kafka.properties
java -cp "$kafka_cp" kafka.Kafka stubs/kafka.properties > target/kafka.log 2>&1 &
echo $! > target/stubs.pids
java -cp "target/classes:$(cat target/project.cp)" stubs/SearchStub.java > target/search.log 2>&1 &
echo $! >> target/stubs.pids

for port in 9092 10020; do
    for try in $(seq 60); do
        (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
        sleep 1
    done
    echo "Nothing answers on port $port" >&2
    exit 1
done
