/*
 * Starts the order message consumer. It loads the properties file, lets environment variables
 * override the broker list, topic and consumer count, then passes them with a fixed group id to a
 * ConsumerGroup and runs it. The file must pass validation even when the environment overrides
 * every value, because startup stops on any parse failure.
 */
package com.hs.platformservice.esdataconsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderMsgConsumerMain {

    private static final Logger log = LoggerFactory.getLogger(OrderMsgConsumerMain.class);

    public static void main(String[] args) {
        String groupId = "order-es-group";

        log.info("Order Message Consumer Task is started....");

        ConsumerConfig config = new ConsumerConfig();

        if(!config.parseConfigData()) {
            log.error("Order Message Consumer Task exit due to invalid configuration....");
            return;
        }

        // Environment variables take precedence over the config file settings.
        String brokerList = System.getenv("ES_KAFKA_BROKER_LIST");
        // An empty variable counts as unset, the same rule the file validation uses.
        if(brokerList==null || brokerList.equals("")) {
            log.info("Env ES_KAFKA_BROKER_LIST is null, using config file settings....");
            brokerList = config.getBrokerList();
        }
        String topic = System.getenv("ES_KAFKA_TOPIC");
        if(topic==null || topic.equals("")) {
            log.info("Env ES_KAFKA_TOPIC is null, using config file settings....");
            topic = config.getTopic();
        }
        int consumerNum = config.getConsumerNum();
        String consumerNumStr = System.getenv("ES_KAFKA_CONSUMER_NUM");
        // An unset or empty variable keeps the file value. A set value is parsed without the
        // positive-count check that parseConfigData applies, so ES_KAFKA_CONSUMER_NUM=0 is passed
        // through. A non-numeric value throws NumberFormatException out of main.
        if(consumerNumStr==null || consumerNumStr.equals("")) {
            log.info("Env ES_KAFKA_CONSUMER_NUM is null, using config file settings....");
        } else {
            consumerNum = Integer.parseInt(consumerNumStr);
        }

        log.info("Order Message Consumer final config: consumerNum="+consumerNum+" topic="+topic+" brokerList="+brokerList);

        ConsumerGroup consumerGroup = new ConsumerGroup(consumerNum, groupId, topic, brokerList);
        consumerGroup.execute();
    }

}
