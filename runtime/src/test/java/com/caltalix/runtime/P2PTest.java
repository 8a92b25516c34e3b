package com.caltalix.runtime;

import static com.caltalix.runtime.Node.call;
import static com.caltalix.runtime.Node.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P2P over TLS on loopback: the node sends to itself */
class P2PTest extends NodeTest {

    static final String PID = "com.caltalix.service.io.p2p";

    static int port;
    static SSLContext client;

    @BeforeAll
    static void start() throws Exception {
        Path keystore = dir.resolve("node.p12");
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "node", "-keyalg", "RSA", "-dname",
                "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass",
                "secret").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);

        port = freePort();
        node = new Node(dir, "[{\"identifier\":\"self\",\"technology\":\"" + PID + "\",\"to\":\"127.0.0.1:" + port + "\"},"
                + "{\"identifier\":\"closed\",\"technology\":\"" + PID + "\",\"to\":\"127.0.0.1:" + freePort() + "\"}]",
                "caltalix.keystore", keystore.toString(), "caltalix.keystore.password", "secret");
        node.configure(PID, "port", String.valueOf(port));
        awaitListener();
    }

    static void awaitListener() throws Exception {
        for (int i = 0;; i++) { // until the node accepts TLS connections on the port
            try (SSLSocket socket = connect()) {
                socket.startHandshake();
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static SSLSocket connect() throws Exception {
        return (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", port);
    }

    @Test
    void eventToAPeerArrivesOnItsInTopic() throws Exception {
        BlockingQueue<Object[]> plain = node.subscribe("in.p2p.*");
        BlockingQueue<Object[]> encrypted = node.subscribe("encrypted.in.p2p.*");
        node.publish("out.p2p.x", node.event("self", "self", "hello", "PLAIN", "hi"));
        Object[] received = next(plain);
        assertEquals("in.p2p.hello", received[1]);
        assertEquals("self self hi", call(received[0], "getTo") + " " + call(received[0], "getFrom") + " "
                + call(received[0], "getBody"));

        node.publish("out.p2p.x", node.event("self", "self", "hello", "ENCRYPTED", "secret"));
        assertEquals("secret", call(next(encrypted)[0], "getBody"));
    }

    @Test
    void aRestartedServiceListensAndSendsAgain() throws Exception {
        node.bundle(PID).stop();
        node.bundle(PID).start();
        awaitListener();
        BlockingQueue<Object[]> in = node.subscribe("in.p2p.again");
        node.publish("out.p2p.x", node.event("self", "self", "again", "PLAIN", "after"));
        assertEquals("after", call(next(in)[0], "getBody"));
    }

    @Test
    void unknownSenderIsDisconnected() throws Exception {
        BlockingQueue<Object[]> in = node.subscribe("in.p2p.*");
        try (SSLSocket socket = connect()) {
            socket.getOutputStream().write(("{\"to\":\"127.0.0.1:" + port + "\",\"from\":\"stranger:1\",\"topic\":\"hello\","
                    + "\"cipherState\":\"PLAIN\",\"body\":\"x\"}\n").getBytes(StandardCharsets.UTF_8));
            socket.setSoTimeout(10000);
            assertEquals(-1, socket.getInputStream().read());
        }
        assertNull(in.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void sendToAClosedPortFails() throws Exception {
        assertFalse(node.send(PID, "closed", node.event("closed", "self", "hello", "PLAIN", "x")));
    }
}
