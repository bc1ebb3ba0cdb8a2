/*
 * Tests that need a reachable Kafka broker and search service, as set in ConsumerConfig. Each test
 * sends System.out into a buffer so it can check what addDoc prints. The first test calls
 * importDataToEs directly. The second starts the application and produces three messages, then
 * waits until an import reports success.
 */
package com.hs.platformservice.esdataconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Needs the stand-ins of stubs/start.sh. addDoc reports on standard output, so the tests read that.
public class EsDataConsumerTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureStdout() {
        stdout = System.out;
        // Autoflush is on, so each print reaches the buffer before printed() reads it.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
        // Writes the captured text to the real output so it still shows in the test log.
        stdout.print(printed());
    }

    private String printed() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void importReportsTheSearchServiceAnswer() throws Exception {
        assertTrue(EsDataImportHandle.importDataToEs(List.of(JSON.parseObject("{\"id\":\"t-1\"}"), JSON.parseObject("{\"id\":\"t-2\"}"))));
        assertEquals("success", printed().trim());

        // Clears the buffer so the next check sees only the second import's output.
        out.reset();
        // A document without an id is expected to fail and to print exactly the text compared
        // below.
        assertFalse(EsDataImportHandle.importDataToEs(List.of(JSON.parseObject("{\"name\":\"no id\"}"))));
        assertEquals("\u748b\u51aa\u6564\u6fb6\u8fab\u89e6", printed().trim());
    }

    @Test(timeout = 90000)
    public void consumersImportOrderMessagesAndSkipOneThatIsNotJson() throws Exception {
        // main has to return for the test to reach the producer below.
        OrderMsgConsumerMain.main(new String[0]);

        ConsumerConfig config = new ConsumerConfig();
        assertTrue(config.parseConfigData());
        Properties props = new Properties();
        props.put("bootstrap.servers", config.getBrokerList());
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            for (String value : new String[] {"not json", "{\"id\":\"order-1\"}", "{\"id\":\"order-2\"}"}) {
                // get() blocks until the broker acknowledges each send, so the three messages
                // arrive in order.
                producer.send(new ProducerRecord<>(config.getTopic(), value)).get();
            }
        }
        // Polls every 200 ms, and only the 90-second timeout ends the test if success is never
        // printed.
        while (!printed().contains("success")) {
            Thread.sleep(200);
        }
    }
}
