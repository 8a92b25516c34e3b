package com.caltalix.runtime;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.apache.felix.main.AutoProcessor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The runtime (target/caltalix: its config.properties and bundles) booted in
 * an embedded Felix, used as a caller would: through the registry, with the
 * classes of the core bundle.
 */
class Node implements AutoCloseable {

    static final Path DIST = Paths.get("caltalix").toAbsolutePath(); // the tests run in target

    final Felix felix;
    final BundleContext context;
    final Bundle core;

    /**
     * @param dir folder of the cache, the address book and FileInstall
     * @param addresses the address book (JSON)
     * @param properties framework properties, name then value
     */
    Node(Path dir, String addresses, String... properties) throws Exception {
        Properties conf = new Properties();
        try (InputStream in = Files.newInputStream(DIST.resolve("conf/config.properties"))) {
            conf.load(in);
        }
        Map<String, Object> config = new HashMap<>();
        for (String name : conf.stringPropertyNames()) {
            config.put(name, conf.getProperty(name).replace("file:bundle/", DIST.resolve("bundle").toUri().toString()));
        }
        Files.writeString(dir.resolve("addresses.json"), addresses);
        config.put("org.osgi.framework.storage", dir.resolve("cache").toString());
        config.put("felix.fileinstall.dir", dir.toString());
        config.put("caltalix.addresses", dir.resolve("addresses.json").toString());
        for (int i = 0; i < properties.length; i += 2) {
            config.put(properties[i], properties[i + 1]);
        }
        felix = new Felix(config);
        felix.init();
        AutoProcessor.process(config, felix.getBundleContext());
        felix.start();
        context = felix.getBundleContext();
        core = bundle("com.caltalix.core");
    }

    Bundle bundle(String symbolicName) {
        for (Bundle b : context.getBundles()) {
            if (symbolicName.equals(b.getSymbolicName())) {
                return b;
            }
        }
        return null;
    }

    /** The service of that class (and filter), waiting for it a while; the bundle's class, not the class path's */
    Object service(String className, String filter) throws Exception {
        for (int i = 0; i < 100; i++) {
            ServiceReference<?>[] refs = context.getAllServiceReferences(className, filter);
            if (refs != null) {
                return context.getService(refs[0]);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no service " + className + " " + filter);
    }

    /** Calls the public method of that name and number of arguments */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** An EventDTO made by the core's DTOFactory */
    Object event(String to, String from, String topic, String cipherMode, String body) throws Exception {
        Class<? extends Enum> mode = core.loadClass("com.caltalix.core.crypto.api.CipherMode").asSubclass(Enum.class);
        Method create = core.loadClass("com.caltalix.core.DTOFactory").getMethod("createEvent", String.class,
                String.class, String.class, mode, String.class);
        return create.invoke(null, to, from, topic, Enum.valueOf(mode, cipherMode), body);
    }

    boolean publish(String topic, Object event) throws Exception {
        return (Boolean) call(service("com.caltalix.core.messaging.api.MessagingService", null), "publishMessage",
                topic, event);
    }

    /** Calls sendMessage of the CommunicationService with that pid, for the address of the identifier */
    boolean send(String pid, String identifier, Object event) throws Exception {
        Object address = call(service("com.caltalix.core.communication.api.AddressService", null), "getAddress",
                identifier);
        return (Boolean) call(service("com.caltalix.core.communication.api.CommunicationService",
                "(service.pid=" + pid + ")"), "sendMessage", address, event);
    }

    /** Registers a MessageConsumer on the topic; the events it gets, with the topic they came on */
    BlockingQueue<Object[]> subscribe(String topic) throws Exception {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        register(topic, (p, m, args) -> m.getName().equals("push") ? received.add(args) : null);
        return received;
    }

    /** Registers a MessageConsumer on the topic that the handler implements */
    void register(String topic, InvocationHandler handler) throws Exception {
        Class<?> consumer = core.loadClass("com.caltalix.core.messaging.api.MessageConsumer");
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("topic", topic);
        context.registerService(consumer.getName(),
                Proxy.newProxyInstance(consumer.getClassLoader(), new Class<?>[] { consumer }, handler), props);
    }

    /** The next event received, as [event, topic] */
    static Object[] next(BlockingQueue<Object[]> received) throws InterruptedException {
        Object[] event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, "no event received");
        return event;
    }

    /** Updates the configuration of the pid through ConfigurationAdmin, name then value */
    void configure(String pid, Object... properties) throws Exception {
        Object configuration = call(service("org.osgi.service.cm.ConfigurationAdmin", null), "getConfiguration", pid,
                null);
        Hashtable<String, Object> props = new Hashtable<>();
        for (int i = 0; i < properties.length; i += 2) {
            props.put((String) properties[i], properties[i + 1]);
        }
        call(configuration, "update", props);
        Thread.sleep(500); // ConfigurationAdmin calls updated on its own thread
    }

    @Override
    public void close() throws Exception {
        felix.stop();
        felix.waitForStop(10000);
    }
}
