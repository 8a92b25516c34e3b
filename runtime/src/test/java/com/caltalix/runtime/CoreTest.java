package com.caltalix.runtime;

import static com.caltalix.runtime.Node.call;
import static com.caltalix.runtime.Node.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Start, echo, JSON datastore and file log */
class CoreTest extends NodeTest {

    @BeforeAll
    static void start() throws Exception {
        node = new Node(dir, "[{\"identifier\":\"echo1\",\"technology\":\"com.caltalix.service.io.echo\",\"to\":\"loop\"}]");
    }

    @Test
    void everyBundleIsActiveAndConfigured() throws Exception {
        for (Bundle b : node.context.getBundles()) {
            assertEquals(Bundle.ACTIVE, b.getState(), b.getSymbolicName());
        }
        assertEquals(20, node.context.getBundles().length);
        Object admin = node.service("org.osgi.service.cm.ConfigurationAdmin", null);
        Object serial = call(call(admin, "getConfiguration", "com.caltalix.service.io.serial", null), "getProperties");
        assertEquals("/dev/ttyUSB0;/dev/ttyAMA0;/dev/ttyACM0;/dev/rfcomm0", call(serial, "get", "allowed_ports"));
        for (String pid : new String[] { "com.caltalix.service.datastore.jsonfile", "com.caltalix.service.io.p2p",
                "com.caltalix.service.log.file" }) {
            assertTrue(call(call(admin, "getConfiguration", pid, null), "getProperties") != null, pid);
        }
    }

    @Test
    void echoAnswersOnItsInTopic() throws Exception {
        BlockingQueue<Object[]> plain = node.subscribe("in.echo.*");
        BlockingQueue<Object[]> encrypted = node.subscribe("encrypted.in.echo.*");

        assertTrue(node.publish("out.echo.test", node.event("echo1", "me", "ping", "PLAIN", "hello")));
        Object[] answer = next(plain);
        assertEquals("in.echo.ping", answer[1]);
        assertEquals("hello", call(answer[0], "getBody"));

        node.publish("out.echo.test", node.event("echo1", "me", "ping", "ENCRYPTED", "secret"));
        assertEquals("encrypted.in.echo.ping", next(encrypted)[1]);
        assertTrue(plain.isEmpty());
    }

    @Test
    void aFailingConsumerLeavesTheEventToTheOthers() throws Exception {
        node.register("in.fail.x", (p, m, args) -> {
            throw new IllegalStateException("consumer down");
        });
        BlockingQueue<Object[]> other = node.subscribe("in.fail.*");
        assertFalse(node.publish("in.fail.x", node.event("a", "b", "x", "PLAIN", "still delivered")));
        assertEquals("still delivered", call(next(other)[0], "getBody"));
    }

    @Test
    void datastoreKeepsObjectsAsJsonFiles() throws Exception {
        Path store = dir.resolve("store");
        node.configure("com.caltalix.service.datastore.jsonfile", "path", store.toString());
        Object ds = node.service("com.caltalix.core.datastore.api.DataStoreService", null);
        Object mapping = node.service("com.caltalix.core.mapping.api.MappingService", null);
        Class<?> type = node.core.loadClass("com.caltalix.core.messaging.dto.EventDTO");

        for (String key : new String[] { "a", "b" }) {
            Object event = node.event("x", key, "t", "ENCRYPTED", "body of " + key);
            call(ds, "store", key, event, type);
            assertTrue(Files.exists(store.resolve(key + ".json")));
            Object read = ((List<?>) call(ds, "get", key, type)).get(0);
            assertEquals(call(mapping, "mapToString", event), call(mapping, "mapToString", read));
        }
        assertTrue((Boolean) call(ds, "remove", "a"));
        assertFalse(Files.exists(store.resolve("a.json")));

        // the core hands its services anew: the configured path stays
        node.core.stop();
        node.core.start();
        call(ds, "store", "c", node.event("x", "c", "t", "PLAIN", "c"), type);
        assertTrue(Files.exists(store.resolve("c.json")));

        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                () -> call(ds, "store", "../x", node.event("x", "y", "t", "PLAIN", "z"), type));
        assertTrue(refused.getCause() instanceof IllegalArgumentException);
        assertFalse(Files.exists(dir.resolve("x.json")));
    }

    @Test
    void fileLogKeepsEntriesAtOrAboveItsLevel() throws Exception {
        Path log = dir.resolve("log.txt");
        node.configure("com.caltalix.service.log.file", "level", "4", "file", log.toString());
        node.publish("out.echo.test", node.event("echo1", "me", "ping", "PLAIN", "first-entry"));
        String line = waitForLine(log, "first-entry");
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\|INFO:com.caltalix.service.io.echo \\d+> "
                + "Sending message to: loop. CONTENT: first-entry. MODE: PLAIN"), line);

        node.configure("com.caltalix.service.log.file", "level", "1", "file", log.toString());
        node.publish("out.echo.test", node.event("echo1", "me", "ping", "PLAIN", "second-entry"));
        // an ERROR entry logged after the INFO entry: once it is in the file, the INFO entry was passed over
        node.publish("out.system.linux.cmd", node.event("", "me", "run", "PLAIN", ""));
        waitForLine(log, "ERROR:com.caltalix.service.io.system.linux");
        assertFalse(Files.readString(log).contains("second-entry"));
    }

    static String waitForLine(Path file, String part) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    if (line.contains(part)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(part + " not in " + file);
    }
}
