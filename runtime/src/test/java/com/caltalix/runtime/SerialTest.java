package com.caltalix.runtime;

import static com.caltalix.runtime.Node.call;
import static com.caltalix.runtime.Node.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Serial ports: socat pseudo-terminal pairs stand in for the devices */
class SerialTest extends NodeTest {

    static final String PID = "com.caltalix.service.io.serial";
    static final String[] DEVICES = { "sensor", "device", "empty", "blocked", "again", "gone" };

    static String unique = "ttyT" + ProcessHandle.current().pid();
    static List<Process> socats = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        StringBuilder book = new StringBuilder("[{\"identifier\":\"broken\",\"technology\":\"" + PID + "\",\"to\":\"broken@x\"}");
        for (String id : DEVICES) {
            Path port = port(id);
            socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + port + ".peer")
                    .inheritIO().start());
            book.append(",{\"identifier\":\"" + id + "\",\"technology\":\"" + PID + "\",\"to\":\"" + id + "@" + port
                    + ":9600\"}");
        }
        for (String id : DEVICES) {
            for (int i = 0; i < 100 && !Files.exists(Paths.get(port(id) + ".peer")); i++) {
                Thread.sleep(50);
            }
        }
        node = new Node(dir, book + "]");
        node.configure(PID, "allowed_ports", port("sensor") + ";" + port("device") + ";" + port("empty") + ";"
                + port("again") + ";" + port("gone"), "caltalix_device_ports", port("device").toString());
    }

    @AfterAll
    static void stopDevices() throws Exception {
        node.close(); // the ports close before their devices go
        for (Process socat : socats) {
            socat.destroy();
            socat.waitFor(); // socat removes its links as it ends, before the directory is deleted
        }
    }

    static Path port(String id) {
        return dir.resolve(unique + id);
    }

    /** The lines the device reads from its end of the port */
    static BlockingQueue<String> deviceReads(String id) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(port(id) + ".peer"),
                    StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the pair is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    static void deviceWrites(String id, String line) throws Exception {
        try (OutputStream out = new FileOutputStream(port(id) + ".peer")) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void plainPortGetsTheBodyAndItsLinesArePublished() throws Exception {
        BlockingQueue<String> device = deviceReads("sensor");
        BlockingQueue<Object[]> in = node.subscribe("in.serial.sensor");
        node.publish("out.serial.sensor", node.event("sensor", "test", "set", "PLAIN", "hello"));
        assertEquals("hello", device.poll(10, TimeUnit.SECONDS));

        deviceWrites("sensor", "21.5");
        Object[] event = next(in);
        assertEquals("in.serial.sensor", event[1]);
        assertEquals("21.5", call(event[0], "getBody"));
        assertEquals("sensor", call(event[0], "getFrom"));
    }

    @Test
    void devicePortCarriesWholeEventsAsJson() throws Exception {
        BlockingQueue<String> device = deviceReads("device");
        BlockingQueue<Object[]> plain = node.subscribe("in.serial.device.temp");
        BlockingQueue<Object[]> encrypted = node.subscribe("encrypted.in.serial.device.temp");
        node.publish("out.serial.device", node.event("device", "test", "cmd", "PLAIN", "go"));
        assertEquals("{\"to\":\"device\",\"from\":\"test\",\"topic\":\"cmd\",\"cipherState\":\"PLAIN\",\"body\":\"go\"}",
                device.poll(10, TimeUnit.SECONDS));

        deviceWrites("device", "{\"to\":\"test\",\"from\":\"device\",\"topic\":\"temp\",\"cipherState\":\"PLAIN\",\"body\":\"7\"}");
        assertEquals("7", call(next(plain)[0], "getBody"));
        deviceWrites("device", "{\"to\":\"test\",\"from\":\"device\",\"topic\":\"temp\",\"cipherState\":\"ENCRYPTED\",\"body\":\"x\"}");
        assertEquals("x", call(next(encrypted)[0], "getBody"));
    }

    @Test
    void aRestartedServiceOpensThePortAgain() throws Exception {
        BlockingQueue<Object[]> in = node.subscribe("in.serial.again");
        assertTrue(node.send(PID, "again", node.event("again", "test", "set", "PLAIN", "")));
        node.bundle(PID).stop();
        node.bundle(PID).start();
        Thread.sleep(500); // ConfigurationAdmin configures the service on its own thread
        assertTrue(node.send(PID, "again", node.event("again", "test", "set", "PLAIN", "")));
        deviceWrites("again", "read again");
        assertEquals("read again", call(next(in)[0], "getBody"));
    }

    @Test
    void anUnpluggedDeviceIsReported() throws Exception {
        Path log = dir.resolve("log.txt");
        node.configure("com.caltalix.service.log.file", "file", log.toString());
        assertTrue(node.send(PID, "gone", node.event("gone", "test", "set", "PLAIN", "")));
        socats.get(Arrays.asList(DEVICES).indexOf("gone")).destroy();
        CoreTest.waitForLine(log, "error while reading from serial port " + port("gone"));
    }

    @Test
    void emptyBodyOnlyOpensAndBadPortsAreRefused() throws Exception {
        BlockingQueue<Object[]> in = node.subscribe("in.serial.empty");
        assertTrue(node.send(PID, "empty", node.event("empty", "test", "set", "PLAIN", "")));
        deviceWrites("empty", "opened");
        assertEquals("opened", call(next(in)[0], "getBody"));

        assertFalse(node.send(PID, "blocked", node.event("blocked", "test", "set", "PLAIN", "x")));
        assertFalse(Files.exists(Paths.get("/var/lock/LCK.." + unique + "blocked")));
        assertTrue(Files.exists(Paths.get("/var/lock/LCK.." + unique + "empty")));
        assertFalse(node.send(PID, "broken", node.event("broken", "test", "set", "PLAIN", "x")));
    }
}
