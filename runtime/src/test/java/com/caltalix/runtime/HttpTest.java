package com.caltalix.runtime;

import static com.caltalix.runtime.Node.call;
import static com.caltalix.runtime.Node.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HTTP requests against a local server; the answers come back on in.http.* */
class HttpTest extends NodeTest {

    static HttpServer server;
    static String url;
    /** method, path, Authorization header and body of each request */
    static BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(new String[] { exchange.getRequestMethod(), path,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) });
            byte[] answer = ("answer " + path).getBytes(StandardCharsets.UTF_8);
            boolean none = path.equals("/none"); // an answer without a body
            exchange.sendResponseHeaders(none ? 204 : 200, none ? -1 : answer.length);
            if (!none) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        node = new Node(dir, "[]");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void clear() {
        requests.clear();
    }

    static String[] request(String topic, String body) throws Exception {
        node.publish("out.http.api", node.event("server", "test", topic, "PLAIN", body));
        String[] request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request, "no request");
        return request;
    }

    @Test
    void postSendsContentWithBearerTokenAndPublishesTheAnswer() throws Exception {
        BlockingQueue<Object[]> answers = node.subscribe("in.http.post");
        String[] r = request("post", "{\"url\":\"" + url + "/items\",\"method\":\"POST\",\"content\":\"{\\\"a\\\":1}\",\"authToken\":\"tok\"}");
        assertEquals("POST /items", r[0] + " " + r[1]);
        assertEquals("Bearer tok", r[2]);
        assertEquals("{\"a\":1}", r[3]);
        Object[] answer = next(answers);
        assertEquals("in.http.post", answer[1]);
        assertEquals("answer /items", call(answer[0], "getBody"));
    }

    @Test
    void getSendsBasicAuth() throws Exception {
        String[] r = request("data", "{\"url\":\"" + url + "/me\",\"method\":\"GET\",\"username\":\"ann\",\"password\":\"pw\"}");
        assertEquals("GET /me", r[0] + " " + r[1]);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes()), r[2]);
    }

    @Test
    void putAndDeleteReachTheServer() throws Exception {
        assertEquals("PUT", request("data", "{\"url\":\"" + url + "/x\",\"method\":\"PUT\",\"content\":\"1\"}")[0]);
        assertEquals("DELETE", request("data", "{\"url\":\"" + url + "/x\",\"method\":\"DELETE\"}")[0]);
    }

    @Test
    void bareUrlIsFetched() throws Exception {
        BlockingQueue<Object[]> answers = node.subscribe("in.http.page");
        String[] r = request("page", url + "/bare");
        assertEquals("GET /bare", r[0] + " " + r[1]);
        assertEquals("answer /bare", call(next(answers)[0], "getBody"));
    }

    @Test
    void answerWithoutBodyIsPublishedEmpty() throws Exception {
        BlockingQueue<Object[]> answers = node.subscribe("in.http.none");
        request("none", url + "/none");
        assertEquals("", call(next(answers)[0], "getBody"));
    }

    @Test
    void updateAnswersOnTheReceiversTopic() throws Exception {
        BlockingQueue<Object[]> answers = node.subscribe("in.http.server");
        request("update", url + "/state");
        assertEquals("answer /state", call(next(answers)[0], "getBody"));
    }

    @Test
    void emptyUrlWithoutReceiverIsRefused() throws Exception {
        BlockingQueue<Object[]> answers = node.subscribe("in.http.refused");
        assertFalse(node.send("com.caltalix.service.io.http", "nobody",
                node.event("server", "test", "refused", "PLAIN", "{\"method\":\"GET\"}")));
        assertNull(requests.poll(1, TimeUnit.SECONDS));
        assertNull(answers.poll());
    }
}
