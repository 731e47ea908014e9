/*
 * Drives EsbClient against a local ESB server started once for the whole class. It covers login,
 * topic listing, sending, refusals by error code, and control messages pushed by the server.
 * Clients log in through login, which first sets the global EsbConfUtil credentials and then
 * queues each client so logOutAll can log it out after the test. Control messages are injected
 * over HTTP by control, and each refusal is checked by the quoted code in the exception message.
 */
package com.caltelix.aviation.esb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbInterface.IBussReceiver;
import com.caltelix.aviation.esb.esbInterface.ISender;
import com.caltelix.aviation.esb.resultModel.EsbMessage;
import com.caltelix.aviation.esb.util.EsbConfUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The EsbClient calls, each run against the stand-in ESB started in this JVM.
 */
public class EsbClientTest {

    static StandInServer server;
    /**
     * JUnit builds a fresh instance for each test method, so this queue only holds the clients of
     * one test, for logOutAll.
     */
    private final LinkedBlockingQueue<EsbClient> clients = new LinkedBlockingQueue<EsbClient>();

    /**
     * Deliveries arrive on the client's listener thread and go into a blocking queue, so the test
     * thread can wait for them with a timeout.
     */
    static class Receiver implements IBussReceiver {
        final LinkedBlockingQueue<EsbMessage> received = new LinkedBlockingQueue<EsbMessage>();

        public void receiveData(EsbMessage esbMessage) {
            received.add(esbMessage);
        }

        EsbMessage next(int seconds) throws InterruptedException {
            return received.poll(seconds, TimeUnit.SECONDS);
        }

        /**
         * Skips deliveries with other bodies and returns null once 10 seconds pass with no
         * delivery at all.
         */
        EsbMessage next(String body) throws InterruptedException {
            EsbMessage message;
            while (null != (message = next(10))) {
                if (body.equals(message.getMessageBody())) {
                    return message;
                }
            }
            return null;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void logOutAll() throws Exception {
        for (EsbClient client : clients) {
            try {
                client.logOut();
            } catch (Exception alreadyOut) {
                // logged out by the test
            }
        }
        // Restores the credentials login changed; the EsbConfUtil fields are static and would
        // otherwise carry into the next test.
        EsbConfUtil.appID = "app001";
        EsbConfUtil.appKey = "key001";
    }

    EsbClient login(String appID, String appKey, Receiver receiver) throws Exception {
        // The credentials are global, so they must be set before the client is built and logged
        // in; two logins in one test each set their own pair in turn.
        EsbConfUtil.appID = appID;
        EsbConfUtil.appKey = appKey;
        EsbClient client = new EsbClient(receiver);
        client.login();
        clients.add(client);
        return client;
    }

    static String control(String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields alternate name and value, and only values are URL-encoded:
            // control("appId","app001","type","3") posts appId=app001&type=3. An odd count throws
            // ArrayIndexOutOfBoundsException.
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(EsbConfUtil.esbUrl + "/standin/control").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next return the whole response body; only its data string is
            // handed back.
            return new JSONObject(in.useDelimiter("\\A").next()).getString("data");
        }
    }

    static void assertFails(String code, Callable call) {
        try {
            call.run();
            // fail throws AssertionError, which is not an Exception, so it passes the catch below
            // and a call that succeeds fails the test.
            fail("expected E_" + code);
        } catch (Exception e) {
            // The code must appear in single quotes, so '1001' is not matched by a message that
            // merely contains 10010.
            assertTrue(e.getMessage(), e.getMessage().contains("'" + code + "'"));
        }
    }

    interface Callable {
        void run() throws Exception;
    }

    /** Keeps sending until the handler of a control message has taken effect. */
    static void assertSendFailsSoon(String code, ISender sender) throws Exception {
        // Up to 50 probes 100 ms apart, about five seconds in all. Each probe that passes is
        // really sent.
        for (int i = 0; i < 50; i++) {
            try {
                sender.sendMessage("probe");
                Thread.sleep(100);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("'" + code + "'"));
                return;
            }
        }
        fail("sends still pass, expected E_" + code);
    }

    @Test
    public void sentMessageReachesOtherAppsButNotItself() throws Exception {
        Receiver own = new Receiver();
        Receiver other = new Receiver();
        EsbClient client = login("app001", "key001", own);
        login("app002", "key002", other);

        boolean listed = false;
        for (Map<String, String> topic : client.getSysTopicList()) {
            // Each topic map is keyed by topic name, so FLIGHT must be a key in one of them.
            listed |= topic.containsKey("FLIGHT");
        }
        assertTrue(listed);
        client.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA);
        JSONObject result = new JSONObject(client.getSenders().get("FLIGHT").sendMessage("hello"));
        assertTrue(result.getBoolean("operateFlag"));
        assertEquals(1, result.getInt("successCount"));

        EsbMessage message = other.next("hello");
        assertNotNull(message);
        assertEquals("app001", message.getHeadersMap().get(EsbConstant.svc_AppId));
        assertEquals("FLIGHT", message.getHeadersMap().get(EsbConstant.svc_ServiceCode));
        assertEquals(EsbConstant.topicPrefix + "FLIGHT", message.getHeadersMap().get(EsbConstant.svc_TopicName));
        EsbMessage ownMessage;
        // Drains the sender's own queue until two seconds pass with nothing; other deliveries may
        // arrive, but none may carry hello.
        while (null != (ownMessage = own.next(2))) {
            assertFalse("hello".equals(ownMessage.getMessageBody()));
        }
    }

    @Test
    public void loginRefusals() throws Exception {
        // Expected codes: 1001 for an empty key, 1002 for a wrong key, 1003 for app003, and 1012
        // for a null receiver. login queues a client only after login() succeeds, so none of these
        // reach logOutAll.
        assertFails("1001", () -> login("app001", "", new Receiver()));
        assertFails("1002", () -> login("app001", "wrong", new Receiver()));
        assertFails("1003", () -> login("app003", "key003", new Receiver()));
        assertFails("1012", () -> login("app001", "key001", null));
    }

    @Test
    public void connTopicRefusals() throws Exception {
        EsbClient client = login("app001", "key001", new Receiver());
        assertFails("1006", () -> client.connTopic("GATE", EsbDataEnum.NONSEQDATA));
        assertFails("1005", () -> client.connTopic("", EsbDataEnum.NONSEQDATA));
        // A refused connTopic must leave no sender behind.
        assertTrue(client.getSenders().isEmpty());
    }

    @Test
    public void sendRefusals() throws Exception {
        EsbClient client = login("app001", "key001", new Receiver());
        client.connTopic("FLIGHT", EsbDataEnum.SEQDATA);
        ISender sender = client.getSenders().get("FLIGHT");
        // 6 × 1024 = 6144 characters of x, enough to draw the 1010 refusal.
        char[] big = new char[6 * 1024];
        java.util.Arrays.fill(big, 'x');
        assertFails("1010", () -> sender.sendMessage(new String(big)));
        // Removing the entry from the map returned by getSenders must make the already-held sender
        // refuse with 1007. The test relies on that map being the one the sender checks.
        client.getSenders().remove("FLIGHT");
        assertFails("1007", () -> sender.sendMessage("not opened"));
    }

    @Test
    public void logOutEndsEveryCall() throws Exception {
        EsbClient client = login("app001", "key001", new Receiver());
        client.logOut();
        // After logOut even getSenders refuses with 1012; logOutAll then hits the already-out case
        // for this client.
        assertFails("1012", () -> client.getSenders());
        assertFails("1012", () -> client.getSysTopicList());
        assertFails("1012", () -> client.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA));
    }

    @Test
    public void stopSendAndServiceMessagesBlockSends() throws Exception {
        EsbClient client = login("app001", "key001", new Receiver());
        client.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA);
        client.connTopic("BAGGAGE", EsbDataEnum.NONSEQDATA);
        // Type 4 with data 0 on FLIGHT must lead to 1006 refusals on that sender, and type 8 with
        // data 1 on BAGGAGE to 1009 on the other.
        control("appId", "app001", "type", "4", "topic", "FLIGHT", "data", "0");
        assertSendFailsSoon("1006", client.getSenders().get("FLIGHT"));
        control("appId", "app001", "type", "8", "topic", "BAGGAGE", "data", "1");
        assertSendFailsSoon("1009", client.getSenders().get("BAGGAGE"));
    }

    @Test
    public void monitorHeartbeatReportsRecordsAndServerListChanges() throws Exception {
        Receiver receiver = new Receiver();
        login("app001", "key001", receiver);
        EsbClient sender = login("app002", "key002", new Receiver());
        sender.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA);
        sender.getSenders().get("FLIGHT").sendMessage("first");
        // This message's sequence header is later looked for, followed by &, in the type 1 reply.
        String seq = receiver.next("first").getHeadersMap().get(EsbConstant.svc_MsgSeq);
        String reply = control("appId", "app001", "type", "1");
        assertTrue(reply, reply.startsWith("app002##127.0.0.1:61716::1#"));
        assertTrue(reply, reply.contains(seq + "&"));
        assertFalse(reply, reply.contains("localhost"));

        // Type 7 replaces the server list, and the two-second pause lets the client act on it
        // before the next send. After that, the type 1 reply must list localhost as well.
        control("appId", "app001", "type", "7", "servers", "127.0.0.1:61716;localhost:61716");
        Thread.sleep(2000);
        sender.getSenders().get("FLIGHT").sendMessage("second");
        assertNotNull(receiver.next("second"));
        reply = control("appId", "app001", "type", "1");
        assertTrue(reply, reply.contains("localhost:61716::1#"));

        // Dropping localhost again must remove it from the reply while delivery keeps working.
        control("appId", "app001", "type", "7", "servers", "127.0.0.1:61716");
        Thread.sleep(2000);
        sender.getSenders().get("FLIGHT").sendMessage("third");
        assertNotNull(receiver.next("third"));
        reply = control("appId", "app001", "type", "1");
        assertFalse(reply, reply.contains("localhost"));

        // Switching to localhost alone and back must still leave a working listener for fourth.
        control("appId", "app001", "type", "7", "servers", "localhost:61716");
        Thread.sleep(2000);
        control("appId", "app001", "type", "7", "servers", "127.0.0.1:61716");
        Thread.sleep(2000);
        sender.getSenders().get("FLIGHT").sendMessage("fourth");
        assertNotNull(receiver.next("fourth"));
    }

    @Test
    public void systemMessageDisconnectsListeners() throws Exception {
        Receiver receiver = new Receiver();
        EsbClient client = login("app001", "key001", receiver);
        EsbClient sender = login("app002", "key002", new Receiver());
        sender.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA);
        // Type 3 must stop delivery: a message sent a second later is not received within two
        // seconds.
        control("appId", "app001", "type", "3");
        Thread.sleep(1000);
        sender.getSenders().get("FLIGHT").sendMessage("unheard");
        assertNull(receiver.next(2));
        // returnSeconds is static and shared by later tests. It is therefore lowered to 2 only
        // while connTopic is expected to refuse with 1007, and restored in finally.
        int returnSeconds = EsbConstant.returnSeconds;
        EsbConstant.returnSeconds = 2;
        try {
            assertFails("1007", () -> client.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA));
        } finally {
            EsbConstant.returnSeconds = returnSeconds;
        }
    }

    @Test
    public void missedMessagesAreReissuedAtLogin() throws Exception {
        EsbClient sender = login("app002", "key002", new Receiver());
        sender.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA);
        sender.getSenders().get("FLIGHT").sendMessage("while away");
        // The pause lets the send settle before app001 logs in, so this is a message app001
        // missed.
        Thread.sleep(1000);

        Receiver receiver = new Receiver();
        login("app001", "key001", receiver);
        EsbMessage missed = receiver.next("while away");
        assertNotNull(missed);
        // A message reissued at login carries msgType 5, while a live one sent after login carries
        // 0.
        assertEquals("5", missed.getHeadersMap().get(EsbConstant.svc_MsgType));
        sender.getSenders().get("FLIGHT").sendMessage("back online");
        assertEquals("0", receiver.next("back online").getHeadersMap().get(EsbConstant.svc_MsgType));
    }
}
