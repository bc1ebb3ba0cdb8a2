/*
 * Loads the Kafka broker list, topic and consumer count from the application.properties classpath
 * resource, checks them, and exposes them through getters and setters. Call parseConfigData before
 * reading the getters: until then the two strings are null and the count is zero.
 */
package com.hs.platformservice.esdataconsumer;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerConfig {

    private static final Logger log = LoggerFactory.getLogger(ConsumerConfig.class);
    public static final String CONFIG_PROPERTIES = "application.properties";

    private String brokerList;
    private String topic;
    private int consumerNum;

    /**
     * Returns false instead of throwing when the resource is missing or unreadable, or when the
     * count cannot be parsed, because each of these exceptions ends in the catch block. Fields
     * assigned before a failure keep their values, so a false result can leave the object partly
     * filled.
     */
    boolean parseConfigData() {
        try (InputStream configInputStream = ConsumerConfig.class.getClassLoader().getResourceAsStream(CONFIG_PROPERTIES)) {
            Properties configProperties = new Properties();
            configProperties.load(configInputStream);

            brokerList = configProperties.getProperty("kafka.bootstrap-servers");
            topic= configProperties.getProperty("kafka.consumer.topic");
            // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException,
            // which the catch below turns into a false result.
            consumerNum = Integer.parseInt(configProperties.getProperty("kafka.consumer.num"));

            log.info("Config File: kafka.bootstrap-servers:" + brokerList);
            log.info("Config File: kafka.consumer.topic:" + topic);
            log.info("Config File: kafka.consumer.num:" + consumerNum);

            // The checks run after the logging, so invalid values still appear in the log before
            // the method rejects them.
            if(brokerList==null || brokerList.equals("")) {
                log.error("Env: kafka.bootstrap-servers is invalid");
                return false;
            }
            if(topic==null || topic.equals("")) {
                log.error("Env: kafka.consumer.topic is invalid");
                return false;
            }
            // The count must be positive: kafka.consumer.num=0 parses, but the method still
            // returns false.
            if(consumerNum<1) {
                log.error("Env: kafka.consumer.num is invalid");
                return false;
            }

            return true;
        } catch (Exception e) {
            log.error("Read Project configuration failure...");
            log.error(e.toString());
            return false;
        }
    }

    @Override
    public String toString() {
        return "ConsumerConfig(brokerList=" + this.getBrokerList() + ", topic=" + this.getTopic() + ", consumerNum=" + this.getConsumerNum() + ")";
    }

    public String getBrokerList() {
        return this.brokerList;
    }

    public String getTopic() {
        return this.topic;
    }

    public int getConsumerNum() {
        return this.consumerNum;
    }

    public void setBrokerList(String brokerList) {
        this.brokerList = brokerList;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setConsumerNum(int consumerNum) {
        this.consumerNum = consumerNum;
    }
}
