/*
 * Runs a set number of threads, each with its own Kafka consumer in one group on one topic, which
 * parse polled records as JSON and hand each batch to EsDataImportHandle.importDataToEs. execute
 * starts the threads and returns at once, while each thread loops for as long as it runs. When an
 * import returns false or throws, the thread seeks back to the batch's first offsets, so the next
 * poll delivers the same records again.
 */
package com.hs.platformservice.esdataconsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts consumerNum threads, each with its own Kafka consumer, importing every polled batch.
 */
public class ConsumerGroup {

    private static final Logger log = LoggerFactory.getLogger(ConsumerGroup.class);

    private final int consumerNum;
    private final String groupId;
    private final String topic;
    private final String brokerList;

    public ConsumerGroup(int consumerNum, String groupId, String topic, String brokerList) {
        this.consumerNum = consumerNum;
        this.groupId = groupId;
        this.topic = topic;
        this.brokerList = brokerList;
    }

    public void execute() {
        for (int i = 0; i < consumerNum; i++) {
            // Threads are named order-consumer-0 up to consumerNum-1, and a consumerNum of zero or
            // less starts none.
            new Thread(this::consume, "order-consumer-" + i).start();
        }
    }

    private void consume() {
        Properties props = new Properties();
        props.put("bootstrap.servers", brokerList);
        props.put("group.id", groupId);
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        // Kafka applies earliest only when the group has no committed offset, so a new group reads
        // the topic from its start.
        props.put("auto.offset.reset", "earliest");

        // A KafkaConsumer must not be shared between threads, which is why each thread builds its
        // own here.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Collections.singletonList(topic));
            log.info("Consumer subscribed to topic:" + topic + " group:" + groupId);
            while (true) {
                // Waits up to one second and may return no records, which leaves values empty.
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(1));
                List<JSONObject> values = new ArrayList<>();
                for (ConsumerRecord<String, String> record : records) {
                    try {
                        values.add(JSON.parseObject(record.value()));
                    } catch (Exception e) {
                        // The unparseable record is left out of this batch, but it comes back if
                        // the batch is rewound below.
                        log.error("Skip message that is not JSON: " + record.value() + " " + e);
                    }
                }
                // A batch with nothing parseable is never imported or rewound, so the consumer
                // moves past it.
                if (values.isEmpty()) {
                    continue;
                }
                try {
                    if (EsDataImportHandle.importDataToEs(values)) {
                        // True means the batch was stored, so the rewind below is skipped.
                        continue;
                    }
                    // The one-second pause only follows a false result; a thrown exception goes
                    // straight to the rewind.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    log.error("Import to ES failure: " + e);
                }
                // Not stored: poll the batch again.
                for (TopicPartition partition : records.partitions()) {
                    // partitions() lists only partitions that returned records, so get(0) has an
                    // element; with offsets 5 to 9 on a partition, it seeks to 5 and the next poll
                    // starts there again.
                    consumer.seek(partition, records.records(partition).get(0).offset());
                }
            }
        }
    }
}
