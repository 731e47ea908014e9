/*
 * Stand-in for the ESB management service and the ESB's topic routing, for local runs and tests.
 * HTTP (JDK com.sun.net.httpserver, loopback) serves the paths the ESB clients call: token, token
 * validation, config (values DESede-encrypted with the appID rule), topic permission, the app's
 * topic list and reissue. On the stand-in broker it routes each topic AirportToptic/<name>: a heart
 * message to the queue in its Svc_QName, a business message to the business queue of every app that
 * subscribes to the topic. POST /standin/control puts a control message on an app's heart queue.
 * Apps, keys, queues, topics and the server list come from esb-data.json.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EsbService {

    static final String TOPIC_PREFIX = "AirportToptic/";
    private static final String MSG_TYPE = "Svc_MsgType";
    private static final String BUSINESS = "0";
    private static final String HEART = "1";
    private static final String SYNDATA = "5";

    private static final Logger logger = LoggerFactory.getLogger(EsbService.class);

    private final StandInServer server;
    private final JSONObject data;
    /** The ESB server list handed out as receiveConfig; a server-list control message changes it. */
    private final List<String> servers = new CopyOnWriteArrayList<String>();
    /** Issued tokens and the app each belongs to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private HttpServer http;
    private ExecutorService executor;
    private Connection connection;

    EsbService(StandInServer server) throws IOException {
        this.server = server;
        try (InputStream in = EsbService.class.getResourceAsStream("/esb-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        for (Object s : data.getJSONArray("servers")) {
            servers.add(s.toString());
        }
    }

    void start() throws Exception {
        connection = new ActiveMQConnectionFactory("vm://standin?create=false").createConnection();
        connection.start();
        startRouting();
        http = HttpServer.create(new InetSocketAddress(server.getSetting("host"),
                Integer.parseInt(server.getSetting("http.port"))), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/autapi/token/getToken", handler(e -> getToken(params(e))));
        http.createContext("/autapi/validate/validateToken", handler(e -> validateToken(token(e))));
        http.createContext("/autapi/configInfo/getConfigInfo", handler(e -> getConfigInfo(params(e), token(e))));
        http.createContext("/autapi/auz/getAuz", handler(e -> getAuz(params(e), token(e))));
        http.createContext("/autapi/topticInfo/findTopticByAppId", handler(e -> findTopics(params(e))));
        http.createContext("/autapi/reissue", handler(e -> reissue(params(e))));
        http.createContext("/standin/control", handler(e -> control(params(e))));
        http.start();
    }

    void stop() throws JMSException {
        http.stop(0);
        executor.shutdownNow();
        connection.close();
    }

    // ---- management service ----

    private JSONObject getToken(Map<String, String> p) {
        JSONObject app = app(p.get("appId"));
        if (app == null || !app.getString("appKey").equals(p.get("appKey"))) {
            return result("1", "appId or appKey is wrong", "");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, app.getString("appId"));
        return result("0", "success", token);
    }

    private JSONObject validateToken(String token) {
        if (token != null && tokens.containsKey(token)) {
            return result("0", "token is valid", "");
        }
        return result("1", "token is invalid", "token is invalid");
    }

    private JSONObject getConfigInfo(Map<String, String> p, String token) throws Exception {
        JSONObject app = app(p.get("appId"));
        if (!holdsToken(app, token)) {
            return result("1", "token is invalid", "");
        }
        String appId = app.getString("appId");
        JSONObject mq = data.getJSONObject("mq");
        String broker = server.getSetting("host") + ":" + server.getSetting("broker.port");
        JSONArray receiveConfig = new JSONArray();
        for (String s : servers) {
            receiveConfig.put(encrypt(appId, s));
        }
        // entry for the ESB client (001)
        Map<String, String> esb = new HashMap<String, String>();
        esb.put("paramType", "01");
        esb.put("serviceGroupId", "1");
        esb.put("seqSend", broker);
        esb.put("nonSeqSend", broker);
        esb.put("channel", mq.getString("channel"));
        esb.put("qMgr", mq.getString("qMgr"));
        esb.put("businessQueue", app.getString("businessQueue"));
        esb.put("heartQueue", app.getString("heartQueue"));
        esb.put("synQueue", app.getString("synQueue"));
        esb.put("appName", app.getString("appName"));
        esb.put("mqUser", mq.getString("mqUser"));
        esb.put("mqPwd", mq.getString("mqPwd"));
        esb.put("contentSize", mq.getString("contentSize"));
        // entry for the IMF client (002)
        Map<String, String> imf = new HashMap<String, String>();
        imf.put("paramType", "02");
        imf.put("serviceGroupId", "1");
        imf.put("seqSend", broker);
        imf.put("channel", mq.getString("channel"));
        imf.put("qMgr", mq.getString("qMgr"));
        imf.put("mqUser", mq.getString("mqUser"));
        imf.put("appCode", app.getString("appCode"));
        JSONArray entries = new JSONArray();
        for (Map<String, String> entry : Arrays.asList(esb, imf)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> e : entry.entrySet()) {
                json.put(e.getKey(), encrypt(appId, e.getValue()));
            }
            json.put("receiveConfig", receiveConfig);
            entries.put(json);
        }
        return result("0", "success", entries);
    }

    private JSONObject getAuz(Map<String, String> p, String token) {
        JSONObject app = app(p.get("appId"));
        if (!holdsToken(app, token)) {
            return result("1", "token is invalid", "false");
        }
        String atiName = p.get("atiName");
        boolean granted = atiName != null && atiName.startsWith(TOPIC_PREFIX)
                && app.getJSONArray("publishes").toList().contains(atiName.substring(TOPIC_PREFIX.length()));
        return result("0", "success", String.valueOf(granted));
    }

    private JSONObject findTopics(Map<String, String> p) {
        JSONObject app = app(p.get("appId"));
        JSONArray list = new JSONArray();
        if (app != null) {
            List<Object> publishes = app.getJSONArray("publishes").toList();
            List<Object> subscribes = app.getJSONArray("subscribes").toList();
            for (Object o : data.getJSONArray("topics")) {
                JSONObject topic = (JSONObject) o;
                if (publishes.contains(topic.getString("name")) || subscribes.contains(topic.getString("name"))) {
                    list.put(new JSONObject().put("TOPTIC_NAME", TOPIC_PREFIX + topic.getString("name"))
                            .put("BUSINESS_NAME", topic.getString("businessName")));
                }
            }
        }
        return result("0", "success", list);
    }

    /** Moves what waits on the app's business queue to its sync queue as SYNDATA; answers the count. */
    private String reissue(Map<String, String> p) throws JMSException {
        JSONObject app = app(p.get("appId"));
        if (app == null) {
            return "0";
        }
        int count = 0;
        Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
        try {
            MessageConsumer consumer = session.createConsumer(session.createQueue(app.getString("businessQueue")));
            MessageProducer producer = session.createProducer(session.createQueue(app.getString("synQueue")));
            Message message;
            while ((message = consumer.receive(300)) != null) {
                Message copy = copy(session, message);
                copy.setStringProperty(MSG_TYPE, SYNDATA);
                producer.send(copy);
                count++;
            }
            session.commit();
        } finally {
            session.close();
        }
        logger.info("reissued {} message(s) of {}", count, app.getString("appId"));
        return String.valueOf(count);
    }

    // ---- control messages on an app's heart queue ----

    private JSONObject control(Map<String, String> p) throws Exception {
        JSONObject app = app(p.get("appId"));
        String type = p.get("type");
        if (app == null || type == null) {
            return result("1", "unknown appId or no type", "");
        }
        String appId = app.getString("appId");
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            TextMessage message = session.createTextMessage();
            message.setStringProperty("Svc_AppID", appId);
            message.setStringProperty("Svc_AppName", "ESB");
            message.setStringProperty("Svc_MsgSeq", UUID.randomUUID().toString().replace("-", ""));
            message.setStringProperty("Svc_TimeStamp", String.valueOf(System.currentTimeMillis()));
            message.setStringProperty(MSG_TYPE, type);
            MessageConsumer replies = null;
            switch (type) {
                case "4": // stop-send
                case "8": // service status
                    message.setStringProperty("Svc_ServiceCode", p.get("topic"));
                    message.setText(new JSONObject().put("data", Integer.parseInt(p.get("data"))).toString());
                    break;
                case "7": // server-list change
                    if (p.get("servers") != null) {
                        servers.clear();
                        for (String s : p.get("servers").split("[;,]")) {
                            if (!s.trim().isEmpty()) {
                                servers.add(s.trim());
                            }
                        }
                    }
                    message.setText("server list " + servers);
                    break;
                case "3": // system
                    message.setText("system");
                    break;
                case "1": // monitor heartbeat
                    String replyQueue = p.containsKey("replyQueue") ? p.get("replyQueue") : "STANDIN.MONITOR." + message.getStringProperty("Svc_MsgSeq");
                    message.setStringProperty("Svc_AppID", "monitorID");
                    message.setStringProperty("Svc_QName", replyQueue);
                    message.setText("monitor heartbeat");
                    replies = session.createConsumer(session.createQueue(replyQueue));
                    break;
                default:
                    return result("1", "unknown type " + type, "");
            }
            session.createProducer(session.createQueue(app.getString("heartQueue"))).send(message);
            if (replies == null) {
                return result("0", "sent to " + app.getString("heartQueue"), message.getStringProperty("Svc_MsgSeq"));
            }
            int seconds = p.containsKey("wait") ? Integer.parseInt(p.get("wait")) : 5;
            Message answer = replies.receive(seconds * 1000L);
            if (answer == null) {
                return result("1", "no reply within " + seconds + "s", "");
            }
            String text = answer instanceof TextMessage ? ((TextMessage) answer).getText() : "";
            return result("0", "reply from " + answer.getStringProperty("Svc_AppID"), text == null ? "" : text);
        } finally {
            session.close();
        }
    }

    // ---- routing on the broker ----

    private void startRouting() throws JMSException {
        final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final MessageProducer producer = session.createProducer(null);
        for (Object o : data.getJSONArray("topics")) {
            final String name = ((JSONObject) o).getString("name");
            session.createConsumer(session.createTopic(TOPIC_PREFIX + name)).setMessageListener(message -> {
                try {
                    route(session, producer, name, message);
                } catch (JMSException e) {
                    logger.error("routing on topic " + name + " failed", e);
                }
            });
        }
    }

    private void route(Session session, MessageProducer producer, String topic, Message message) throws JMSException {
        String type = message.getStringProperty(MSG_TYPE);
        if (HEART.equals(type) && message.getStringProperty("Svc_QName") != null) {
            producer.send(session.createQueue(message.getStringProperty("Svc_QName")), copy(session, message));
        } else if (BUSINESS.equals(type)) {
            Message copy = copy(session, message);
            for (Object o : data.getJSONArray("apps")) {
                JSONObject app = (JSONObject) o;
                if (app.getJSONArray("subscribes").toList().contains(topic)) {
                    producer.send(session.createQueue(app.getString("businessQueue")), copy);
                }
            }
        }
    }

    /** A new message with the same body and properties. */
    private static Message copy(Session session, Message message) throws JMSException {
        Message copy;
        if (message instanceof TextMessage) {
            copy = session.createTextMessage(((TextMessage) message).getText());
        } else if (message instanceof BytesMessage) {
            BytesMessage bytes = (BytesMessage) message;
            bytes.reset();
            byte[] body = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(body);
            BytesMessage bytesCopy = session.createBytesMessage();
            bytesCopy.writeBytes(body);
            copy = bytesCopy;
        } else {
            copy = session.createMessage();
        }
        for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            if (!name.startsWith("JMSX")) {
                copy.setObjectProperty(name, message.getObjectProperty(name));
            }
        }
        return copy;
    }

    // ---- helpers ----

    private JSONObject app(String appId) {
        for (Object o : data.getJSONArray("apps")) {
            if (((JSONObject) o).getString("appId").equals(appId)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Whether the token was issued to this (known) app. */
    private boolean holdsToken(JSONObject app, String token) {
        return app != null && token != null && app.getString("appId").equals(tokens.get(token));
    }

    private static JSONObject result(String code, String msg, Object value) {
        return new JSONObject().put("code", code).put("msg", msg).put("data", value);
    }

    /** DESede, key = (appID + "pwds") bytes repeated to 24 bytes, Base64 text: the ESB's config rule. */
    static String encrypt(String appId, String text) throws Exception {
        byte[] seed = (appId + "pwds").getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++) {
            key[i] = seed[i % seed.length];
        }
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String token(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("token");
    }

    /** Query string and form body fields. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private interface Answer {
        Object get(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(Answer answer) {
        return exchange -> {
            Object body;
            try {
                body = answer.get(exchange);
            } catch (Exception e) {
                logger.error("request " + exchange.getRequestURI() + " failed", e);
                body = result("1", String.valueOf(e), "");
            }
            reply(exchange, body);
        };
    }

    private static void reply(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (body instanceof JSONObject ? "application/json" : "text/plain") + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
