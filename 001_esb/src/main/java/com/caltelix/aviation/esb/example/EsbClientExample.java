/*
 * Runs the client end to end. It logs in with a receiver that prints each delivered message and
 * lists the topics. It then opens one topic and sends three messages through that topic's sender.
 * Finally it waits, logs out and exits.
 */
package com.caltelix.aviation.esb.example;

import com.caltelix.aviation.esb.client.EsbClient;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbInterface.IBussReceiver;
import com.caltelix.aviation.esb.resultModel.EsbMessage;

import java.util.List;
import java.util.Map;

/**
 * 示例：登录ESB，列出主题，打开一个主题发送几条消息，打印收到的其他应用的消息，然后登出。
 * 参数：[主题名]，缺省为本应用的第一个主题。
 */
public class EsbClientExample {

    public static void main(String[] args) throws Exception {
        EsbClient esbClient = new EsbClient(new IBussReceiver() {
            public void receiveData(EsbMessage esbMessage) {
                System.out.println("received: " + esbMessage.getMessageBody() + " " + esbMessage.getHeadersMap());
            }
        });
        esbClient.login();
        List<Map<String, String>> topics = esbClient.getSysTopicList();
        System.out.println("topics: " + topics);
        // With no argument, the first key of the first topic map is used; an empty topic list
        // makes get(0) throw.
        String topic = args.length > 0 ? args[0] : topics.get(0).keySet().iterator().next();
        esbClient.connTopic(topic, EsbDataEnum.NONSEQDATA);
        for (int i = 1; i <= 3; i++) {
            System.out.println("sent: " + esbClient.getSenders().get(topic).sendMessage("example message " + i));
        }
        // The five-second pause gives the receiver time to print incoming messages before logout.
        Thread.sleep(5000);
        esbClient.logOut();
        // the topic's sender connection stays open after logOut
        System.exit(0);
    }
}
