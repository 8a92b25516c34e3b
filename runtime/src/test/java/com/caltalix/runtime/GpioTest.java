package com.caltalix.runtime;

import static com.caltalix.runtime.Node.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GPIO on pi4j's simulated platform, with the stand-in for wiringPi's PWM calls */
class GpioTest extends NodeTest {

    static final String TYPES = "com.caltalix.core.types.";

    @BeforeAll
    static void start() throws Exception {
        node = new Node(dir, "[{\"identifier\":\"lamp\",\"technology\":\"com.caltalix.service.io.gpio\",\"to\":\"GPIO_05\"},"
                + "{\"identifier\":\"fan\",\"technology\":\"com.caltalix.service.io.gpio\",\"to\":\"GPIO_01\"}]");
    }

    /** Publishes on out.gpio.[to] a body of the type (in bmengine) with the members */
    static void publish(String to, String type, String members) throws Exception {
        node.publish("out.gpio." + to, node.event(to, "test", "set", "PLAIN",
                "{\"type\":\"" + TYPES + "bmengine." + type + "\"," + members + "}"));
    }

    /** The provisioned pin of that name, read back through pi4j's controller */
    static Object pin(String name) throws Exception {
        Object gpio = node.bundle("pi4j-core").loadClass("com.pi4j.io.gpio.GpioFactory").getMethod("getInstance").invoke(null);
        return gpio.getClass().getMethod("getProvisionedPin", String.class).invoke(gpio, name);
    }

    static String describe(Object pin) throws Exception {
        String mode = ((Enum<?>) call(pin, "getMode")).name();
        return mode + " " + (mode.equals("DIGITAL_OUTPUT") ? ((Enum<?>) call(pin, "getState")).name() : call(pin, "getPwm"));
    }

    @Test
    void switchTurnsAPinOnAndOff() throws Exception {
        publish("lamp", "SwitchDTO", "\"state\":\"ON\"");
        assertEquals("DIGITAL_OUTPUT HIGH", describe(pin("GPIO 5")));
        publish("lamp", "SwitchDTO", "\"state\":\"OFF\"");
        assertEquals("DIGITAL_OUTPUT LOW", describe(pin("GPIO 5")));
    }

    @Test
    void dimUsesSoftPwmOrTheHardPwmPins() throws Exception {
        publish("lamp", "SwitchDTO", "\"state\":\"ON\"");
        publish("lamp", "DimDTO", "\"intensity\":40");
        assertEquals("SOFT_PWM_OUTPUT 40", describe(pin("GPIO 5")));
        assertFalse((Boolean) call(call(pin("GPIO 5"), "getProvider"), "isShutdown"), "a new mode shuts the pins down");

        publish("fan", "DimDTO", "\"intensity\":50");
        assertEquals("PWM_OUTPUT 500", describe(pin("GPIO 1")));
    }

    @Test
    void pwmSetsTheHighValue() throws Exception {
        publish("fan", "PwmDTO", "\"range\":1024,\"clock\":32,\"high\":300");
        assertEquals("PWM_OUTPUT 300", describe(pin("GPIO 1")));
    }

    @Test
    void refusedBodiesChangeNothing() throws Exception {
        publish("fan", "PwmDTO", "\"range\":1000,\"clock\":200,\"high\":100");
        String[] bodies = { "{\"type\":\"" + TYPES + "bmengine.DimDTO\",\"intensity\":150}",
                "{\"type\":\"" + TYPES + "bmengine.NoSuchDTO\"}", "{\"type\":\"java.lang.Object\"}",
                "{\"type\":\"" + TYPES + "http.HttpDTO\",\"url\":\"http://localhost\"}", "off" };
        for (String body : bodies) {
            assertFalse(node.send("com.caltalix.service.io.gpio", "fan", node.event("fan", "test", "set", "PLAIN", body)),
                    body);
            assertEquals("PWM_OUTPUT 100", describe(pin("GPIO 1")), body);
        }
    }
}
