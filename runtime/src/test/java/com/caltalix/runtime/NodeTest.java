package com.caltalix.runtime;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/** A test class with its own node, started by the class in a BeforeAll method */
abstract class NodeTest {

    @TempDir
    static Path dir;
    static Node node;

    @AfterAll
    static void stop() throws Exception {
        node.close();
    }
}
