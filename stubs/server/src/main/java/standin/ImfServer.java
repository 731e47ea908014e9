/*
 * Stand-in for the airport IMF server, which can't be had here. On the stand-in broker it takes what
 * IMF clients send on their IN queues and IN topics, named IN.{ST}.{SENDER} ({ST} an IMF service type
 * such as FSS1, FSS2, SSS2, FUS, FRS; {SENDER} the client's sender code, e.g. AODB), and answers on
 * OUT.{ST}.{SENDER}. Its data at start comes from imf_data.xml; the xUS updates it takes are added.
 */
package standin;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ImfServer implements MessageListener {

    /** The IMF service types it serves; other IN queues (e.g. a test's own) are left alone. */
    private static final String[] SERVICE_TYPES = {"FSS", "FSS1", "FSS2", "BSS", "BSS1", "BSS2", "RSS", "RSS1",
            "RSS2", "GSS", "GSS1", "GSS2", "SSS2", "FUS", "RUS", "GUS", "FRS"};
    /**
     * Properties the client sets on a request and selects a heartbeat reply by; it reads its other
     * replies on the consumer of messages without "manual", so those go out without them.
     */
    private static final String[] REPLY_PROPERTIES = {"msgType", "manual"};

    private static final Logger logger = LoggerFactory.getLogger(ImfServer.class);

    /** Family (FSS, RSS, SSS, ...) to the data messages it holds, by the text of their PrimaryKey. */
    private final Map<String, Map<String, Stored>> store = new HashMap<>();
    /** xSS1 clients subscribed, as "FSS1.AODB". */
    private final Set<String> subscribed = new TreeSet<>();
    private final AtomicLong sequence = new AtomicLong();
    private Connection connection;
    private Session session;
    private MessageProducer producer;

    private static class Stored {
        Document doc;
        String updated;

        Stored(Document doc) {
            this.doc = doc;
            this.updated = now();
        }
    }

    public void start(String brokerUrl) throws Exception {
        try (InputStream in = ImfServer.class.getResourceAsStream("/imf_data.xml")) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            NodeList entries = builder.parse(in).getDocumentElement().getElementsByTagName("IMFRoot");
            for (int i = 0; i < entries.getLength(); i++) {
                Document doc = builder.newDocument();
                doc.appendChild(doc.importNode(entries.item(i), true));
                store(text(doc, "ServiceType").substring(0, 3), doc);
            }
        }
        connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(null);
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        for (String st : SERVICE_TYPES) {
            session.createConsumer(session.createQueue("IN." + st + ".>")).setMessageListener(this);
            session.createConsumer(session.createTopic("IN." + st + ".>")).setMessageListener(this);
        }
        connection.start();
    }

    public void stop() throws JMSException {
        connection.close();
    }

    @Override
    public void onMessage(Message request) {
        try {
            Destination in = request.getJMSDestination();
            boolean topic = in instanceof Topic;
            String name = topic ? ((Topic) in).getTopicName() : ((Queue) in).getQueueName();
            String[] parts = name.split("\\.", 3);
            String st = parts[1];
            String sender = parts.length > 2 ? parts[2] : "";
            Destination out = topic ? session.createTopic("OUT." + st + "." + sender)
                    : session.createQueue("OUT." + st + "." + sender);
            String text = request instanceof TextMessage ? ((TextMessage) request).getText() : "";
            String kind = request.getStringProperty("msgType");
            String seqId = between(text, "<MessageSequenceID>", "</MessageSequenceID>");

            if (text.contains("<HeartBeatRequest") || (kind != null && kind.toLowerCase().contains("heartbeat"))) {
                boolean online = topic || !st.endsWith("1") || subscribed.contains(st + "." + sender);
                reply(request, out, operation(seqId, st, sender, "<HeartBeat><HeartBeatResponse><ServiceStatus>"
                        + (online ? "Online" : "Offline") + "</ServiceStatus><HeartBeatRequestD>" + seqId
                        + "</HeartBeatRequestD></HeartBeatResponse></HeartBeat>"));
            } else if (topic) {
                relay(request, text, out);
            } else if (st.endsWith("1")) {
                boolean unsubscribe = kind != null ? kind.equals("unsubscription")
                        : text.toLowerCase().contains("unsubscri");
                if (unsubscribe) {
                    subscribed.remove(st + "." + sender);
                } else {
                    subscribed.add(st + "." + sender);
                }
                send(out, subscription(seqId, st, sender, "Accept", ""));
            } else if (st.endsWith("2")) {
                sync(request, text, seqId, st, sender, out);
            } else if (st.endsWith("US")) {
                update(request, text, seqId, st, sender, out);
            } else {
                logger.info("IMF stand-in took on {}: {}", name, text);
            }
        } catch (Exception e) {
            logger.error("IMF stand-in could not answer " + request, e);
        }
    }

    /** xSS2/SSS2: Accept, the family's data messages (within the period asked), End with their count. */
    private void sync(Message request, String text, String seqId, String st, String sender, Destination out)
            throws JMSException {
        Document doc;
        try {
            doc = parse(text);
        } catch (Exception e) {
            send(out, exception(seqId, st, sender, "IMF-001", "malformed request: " + e.getMessage()));
            return;
        }
        // Dates under Operation: a name with "sync" asks for data changed since then, one with
        // "start"/"begin" gives the first day of the flights asked for, one with "end" the last.
        String since = null;
        String from = null;
        String to = null;
        NodeList operation = doc.getElementsByTagName("Operation");
        Element asked = operation.getLength() > 0 ? (Element) operation.item(0) : doc.createElement("Operation");
        NodeList fields = asked.getElementsByTagName("*");
        for (int i = 0; i < fields.getLength(); i++) {
            String field = fields.item(i).getNodeName().toLowerCase();
            String value = fields.item(i).getTextContent().trim().replace(' ', 'T');
            if (!value.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                continue;
            }
            if (field.contains("sync")) {
                since = value;
            } else if (field.contains("start") || field.contains("begin")) {
                from = value.substring(0, 10);
            } else if (field.contains("end")) {
                to = value.substring(0, 10);
            }
        }
        send(out, subscription(seqId, st, sender, "Accept", ""));
        int count = 0;
        for (Stored stored : store.getOrDefault(st.substring(0, 3), new LinkedHashMap<String, Stored>()).values()) {
            String day = firstDate(stored.doc);
            if ((since != null && stored.updated.compareTo(since) < 0)
                    || (day != null && from != null && day.compareTo(from) < 0)
                    || (day != null && to != null && day.compareTo(to) > 0)) {
                continue;
            }
            send(out, data(stored, st, sender));
            count++;
        }
        send(out, subscription(seqId, st, sender, "End", "<SyncMessageCount>" + count + "</SyncMessageCount>"));
    }

    /** xUS: store the data by its PrimaryKey, answer Success and push it to the family's subscribed xSS1 clients. */
    private void update(Message request, String text, String seqId, String st, String sender, Destination out)
            throws JMSException {
        Document doc;
        try {
            doc = parse(text);
        } catch (Exception e) {
            reply(request, out, exception(seqId, st, sender, "IMF-001", "malformed update: " + e.getMessage()));
            return;
        }
        String family = st.charAt(0) + "SS";
        String key = key(doc);
        if (key.isEmpty()) {
            reply(request, out, exception(seqId, st, sender, "IMF-002", "update carries no Data/PrimaryKey"));
            return;
        }
        Stored stored = store(family, doc);
        reply(request, out, operation(seqId, st, sender, "<Update><UpdateResponse><UpdateRequestID>" + seqId
                + "</UpdateRequestID><UpdateStatus>Success</UpdateStatus></UpdateResponse></Update>"));
        for (String client : subscribed) {
            if (client.startsWith(family + "1.")) {
                send(session.createQueue("OUT." + client), data(stored, family + "1", client.substring(5)));
            }
        }
    }

    private Stored store(String family, Document doc) {
        Stored stored = new Stored(doc);
        store.computeIfAbsent(family, f -> new LinkedHashMap<>()).put(key(doc), stored);
        return stored;
    }

    /** AODB topics: the message and its properties go on to the service's OUT topic. */
    private void relay(Message request, String text, Destination out) throws JMSException {
        TextMessage message = session.createTextMessage(text);
        for (Enumeration<?> names = request.getPropertyNames(); names.hasMoreElements();) {
            String property = (String) names.nextElement();
            if (!property.startsWith("JMS")) {
                message.setObjectProperty(property, request.getObjectProperty(property));
            }
        }
        producer.send(out, message);
    }

    private void reply(Message request, Destination out, String text) throws JMSException {
        TextMessage message = session.createTextMessage(text);
        for (String property : REPLY_PROPERTIES) {
            if (request.getStringProperty(property) != null) {
                message.setStringProperty(property, request.getStringProperty(property));
            }
        }
        producer.send(out, message);
    }

    private void send(Destination out, String text) throws JMSException {
        producer.send(out, session.createTextMessage(text));
    }

    private String subscription(String seqId, String st, String receiver, String status, String more) {
        return operation(seqId, st, receiver, "<Subscription><SubscribeResponse><SubscriptionStatus>" + status
                + "</SubscriptionStatus><SubscriptionRequestID>" + seqId + "</SubscriptionRequestID>" + more
                + "</SubscribeResponse></Subscription>");
    }

    private String exception(String seqId, String st, String receiver, String code, String message) {
        return operation(seqId, st, receiver, "<SystemException><ExceptionCode>" + code
                + "</ExceptionCode><ExceptionMessage>" + message.replace("&", "&amp;").replace("<", "&lt;")
                + "</ExceptionMessage></SystemException>");
    }

    private String operation(String seqId, String st, String receiver, String body) {
        String now = now();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><IMFRoot><SysInfo><MessageSequenceID>" + seqId
                + "</MessageSequenceID><MessageType>Operation</MessageType><ServiceType>" + st
                + "</ServiceType><OperationMode>SYS</OperationMode><SendDateTime>" + now
                + "</SendDateTime><CreateDateTime>" + now + "</CreateDateTime><OriginalDateTime>" + now
                + "</OriginalDateTime><Receiver>" + receiver + "</Receiver><Sender>IMF</Sender><Owner>IMF</Owner>"
                + "</SysInfo><Operation>" + body + "</Operation></IMFRoot>";
    }

    /** A stored data message as sent to one client: its own id, the client's service type and code. */
    private String data(Stored stored, String st, String receiver) {
        Document doc = (Document) stored.doc.cloneNode(true);
        setText(doc, "MessageSequenceID", "IMF" + sequence.incrementAndGet());
        setText(doc, "ServiceType", st);
        setText(doc, "SendDateTime", now());
        setText(doc, "Receiver", receiver);
        setText(doc, "Sender", "IMF");
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document parse(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new InputSource(new StringReader(text)));
    }

    /** The texts of Data/PrimaryKey's leaves, joined; empty when there is none. */
    private static String key(Document doc) {
        StringBuilder key = new StringBuilder();
        NodeList primaryKey = doc.getElementsByTagName("PrimaryKey");
        if (primaryKey.getLength() > 0) {
            NodeList fields = ((Element) primaryKey.item(0)).getElementsByTagName("*");
            for (int i = 0; i < fields.getLength(); i++) {
                if (isLeaf(fields.item(i)) && !fields.item(i).getTextContent().trim().isEmpty()) {
                    key.append(fields.item(i).getTextContent().trim()).append('|');
                }
            }
        }
        return key.toString();
    }

    /** The first date in the PrimaryKey (a flight's scheduled date), or null. */
    private static String firstDate(Document doc) {
        for (String field : key(doc).split("\\|")) {
            if (field.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                return field.substring(0, 10);
            }
        }
        return null;
    }

    private static boolean isLeaf(Node node) {
        return ((Element) node).getElementsByTagName("*").getLength() == 0;
    }

    private static String text(Document doc, String element) {
        return doc.getElementsByTagName(element).item(0).getTextContent().trim();
    }

    private static void setText(Document doc, String element, String value) {
        NodeList nodes = doc.getElementsByTagName(element);
        if (nodes.getLength() > 0) {
            nodes.item(0).setTextContent(value);
        }
    }

    private static String between(String text, String open, String close) {
        int start = text.indexOf(open);
        int end = start < 0 ? -1 : text.indexOf(close, start);
        return end < 0 ? "" : text.substring(start + open.length(), end);
    }

    /** The IMF's clock reads at UTC+08:00, as the client writes its dates. */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date());
    }
}
