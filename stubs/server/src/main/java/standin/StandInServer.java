/*
 * Stand-in server for local runs and tests: an embedded ActiveMQ broker (non-persistent) on
 * loopback, with ports from standin.properties. It stands in for the ESB's MQ servers;
 * EsbService adds the ESB management service and routing, ImfServer the airport IMF server.
 */
package standin;

import java.io.InputStream;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;

public class StandInServer {

    private final Properties settings = new Properties();
    private BrokerService broker;
    private ImfServer imfServer;
    private EsbService esbService;

    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.properties")) {
            server.settings.load(in);
        }
        server.startAll();
        return server;
    }

    public String getSetting(String key) {
        return settings.getProperty(key);
    }

    public String brokerUrl() {
        return "tcp://" + getSetting("host") + ":" + getSetting("broker.port");
    }

    private void startAll() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("standin");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setAdvisorySupport(false);
        broker.addConnector(brokerUrl());
        broker.start();
        broker.waitUntilStarted();
        imfServer = new ImfServer();
        imfServer.start(brokerUrl());
        esbService = new EsbService(this);
        esbService.start();
    }

    public void stop() throws Exception {
        esbService.stop();
        imfServer.stop();
        broker.stop();
        broker.waitUntilStopped();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-in broker on " + server.brokerUrl());
        System.out.println("stand-in ESB service on http://" + server.getSetting("host") + ":" + server.getSetting("http.port"));
        Thread.currentThread().join();
    }
}
