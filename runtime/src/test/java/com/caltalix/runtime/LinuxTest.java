package com.caltalix.runtime;

import static com.caltalix.runtime.Node.call;
import static com.caltalix.runtime.Node.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Shell commands: the output comes back on in.system.linux.* */
class LinuxTest extends NodeTest {

    @BeforeAll
    static void start() throws Exception {
        node = new Node(dir, "[]");
    }

    @Test
    void commandsPublishTheirOwnOutput() throws Exception {
        BlockingQueue<Object[]> out = node.subscribe("in.system.linux.*");
        node.publish("out.system.linux.cmd", node.event("", "test", "run", "PLAIN", "echo one; echo two"));
        Object[] answer = next(out);
        assertEquals("in.system.linux.run", answer[1]);
        assertEquals("one\ntwo\n", call(answer[0], "getBody"));

        node.publish("out.system.linux.cmd", node.event("", "test", "calc", "PLAIN", "printf %s \"$((6*7))\""));
        assertEquals("42", call(next(out)[0], "getBody"));
    }

    @Test
    void emptyCommandIsRefused() throws Exception {
        BlockingQueue<Object[]> out = node.subscribe("in.system.linux.*");
        assertFalse(node.send("com.caltalix.service.io.system.linux", "", node.event("", "test", "run", "PLAIN", "")));
        assertNull(out.poll());
    }
}
