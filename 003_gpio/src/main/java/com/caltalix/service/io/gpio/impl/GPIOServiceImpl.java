/*
 * Drives Raspberry Pi GPIO output pins through Pi4J from incoming messages. push resolves the
 * event's target through the injected AddressService and passes it to sendMessage. sendMessage
 * maps the event body to a DTO with the MappingService and, depending on whether it is a PWM, dim
 * or switch DTO, provisions the named pin in the needed mode and sets its output. Pin handles are
 * cached in static fields, one per name from GPIO_00 to GPIO_31, and are provisioned again when a
 * different mode is asked for. Both setters must run before any message arrives.
 */
package com.caltalix.service.io.gpio.impl;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.GpioPinPwmOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.wiringpi.Gpio;
import com.caltalix.core.communication.api.AddressService;
import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.core.types.CaltalixType;
import com.caltalix.core.types.bmengine.DimDTO;
import com.caltalix.core.types.bmengine.PwmDTO;
import com.caltalix.core.types.bmengine.SwitchDTO;
import com.caltalix.service.io.gpio.Activator;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * The activator creates one instance and registers it under all four interfaces it implements.
 */
public class GPIOServiceImpl implements MessageConsumer, AddressServiceAware, CommunicationService, MappingServiceAware {

	/**
	 * Static pin cache: null means not yet provisioned, and mapStringToGpioOutput writes back
	 * whatever getOutputPin returns.
	 */
	static GpioPin gpio00 = null;
	static GpioPin gpio01 = null;
	static GpioPin gpio02 = null;
	static GpioPin gpio03 = null;
	static GpioPin gpio04 = null;
	static GpioPin gpio05 = null;
	static GpioPin gpio06 = null;
	static GpioPin gpio07 = null;
	static GpioPin gpio08 = null;
	static GpioPin gpio09 = null;
	static GpioPin gpio10 = null;
	static GpioPin gpio11 = null;
	static GpioPin gpio12 = null;
	static GpioPin gpio13 = null;
	static GpioPin gpio14 = null;
	static GpioPin gpio15 = null;
	static GpioPin gpio16 = null;
	static GpioPin gpio17 = null;
	static GpioPin gpio18 = null;
	static GpioPin gpio19 = null;
	static GpioPin gpio20 = null;
	static GpioPin gpio21 = null;
	static GpioPin gpio22 = null;
	static GpioPin gpio23 = null;
	static GpioPin gpio24 = null;
	static GpioPin gpio25 = null;
	static GpioPin gpio26 = null;
	static GpioPin gpio27 = null;
	static GpioPin gpio28 = null;
	static GpioPin gpio29 = null;
	static GpioPin gpio30 = null;
	static GpioPin gpio31 = null;

	/**
	 * Recreated empty by each constructor call; unprovisionPins walks this map.
	 */
	private static HashMap<String, GpioPin> gpioPins = null;

	@SuppressWarnings("unused")
	private Dictionary<String, ?> configProperties;
	private AddressService addressService;
	private MappingService mappingService;

	/**
	 * Static so the static provisioning helpers can use it; each constructor call assigns it
	 * again.
	 */
	private static GpioController gpio;

	public GPIOServiceImpl() {
		gpio = GpioFactory.getInstance();
		gpioPins = new HashMap<String, GpioPin>();
	}

	public GpioController getGpio() {
		return gpio;
	}

	/**
	 * Releases every pin held in gpioPins through the controller; the activator calls this just
	 * before shutting the controller down.
	 */
	public void unprovisionPins() {
		for (Map.Entry<String, GpioPin> entry : gpioPins.entrySet()) {
			GpioPin pin = entry.getValue();
			gpio.unprovisionPin(pin);
			gpioPins.remove(entry);
		}
	}

	@Override
	public void push(EventDTO event, String topic) {
		// Looks up the address for the event's target name; the boolean result of sendMessage is
		// dropped here.
		AddressDTO toAddress = addressService.getAddress(event.getTo());
		sendMessage(toAddress, event);
	}

	/**
	 * Matches only the exact names "GPIO_00" to "GPIO_31". A match hands the cached handle to
	 * getOutputPin and stores the result back, so the next request for the same name reuses it or
	 * replaces it. Any other string, such as "gpio_05", returns null without touching hardware,
	 * and a null name throws NullPointerException.
	 */
	private static GpioPin mapStringToGpioOutput(String gpioString, PinMode pinmode) {

		if (gpioString.equals("GPIO_00")) {
			gpio00 = getOutputPin(gpio00, RaspiPin.GPIO_00, pinmode);
			return gpio00;
		}
		if (gpioString.equals("GPIO_01")) {
			gpio01 = getOutputPin(gpio01, RaspiPin.GPIO_01, pinmode);
			return gpio01;
		}
		if (gpioString.equals("GPIO_02")) {
			gpio02 = getOutputPin(gpio02, RaspiPin.GPIO_02, pinmode);
			return gpio02;
		}
		if (gpioString.equals("GPIO_03")) {
			gpio03 = getOutputPin(gpio03, RaspiPin.GPIO_03, pinmode);
			return gpio03;
		}
		if (gpioString.equals("GPIO_04")) {
			gpio04 = getOutputPin(gpio04, RaspiPin.GPIO_04, pinmode);
			return gpio04;
		}
		if (gpioString.equals("GPIO_05")) {
			gpio05 = getOutputPin(gpio05, RaspiPin.GPIO_05, pinmode);
			return gpio05;
		}
		if (gpioString.equals("GPIO_06")) {
			gpio06 = getOutputPin(gpio06, RaspiPin.GPIO_06, pinmode);
			return gpio06;
		}
		if (gpioString.equals("GPIO_07")) {
			gpio07 = getOutputPin(gpio07, RaspiPin.GPIO_07, pinmode);
			return gpio07;
		}
		if (gpioString.equals("GPIO_08")) {
			gpio08 = getOutputPin(gpio08, RaspiPin.GPIO_08, pinmode);
			return gpio08;
		}
		if (gpioString.equals("GPIO_09")) {
			gpio09 = getOutputPin(gpio09, RaspiPin.GPIO_09, pinmode);
			return gpio09;
		}
		if (gpioString.equals("GPIO_10")) {
			gpio10 = getOutputPin(gpio10, RaspiPin.GPIO_10, pinmode);
			return gpio10;
		}
		if (gpioString.equals("GPIO_11")) {
			gpio11 = getOutputPin(gpio11, RaspiPin.GPIO_11, pinmode);
			return gpio11;
		}
		if (gpioString.equals("GPIO_12")) {
			gpio12 = getOutputPin(gpio12, RaspiPin.GPIO_12, pinmode);
			return gpio12;
		}
		if (gpioString.equals("GPIO_13")) {
			gpio13 = getOutputPin(gpio13, RaspiPin.GPIO_13, pinmode);
			return gpio13;
		}
		if (gpioString.equals("GPIO_14")) {
			gpio14 = getOutputPin(gpio14, RaspiPin.GPIO_14, pinmode);
			return gpio14;
		}
		if (gpioString.equals("GPIO_15")) {
			gpio15 = getOutputPin(gpio15, RaspiPin.GPIO_15, pinmode);
			return gpio15;
		}
		if (gpioString.equals("GPIO_16")) {
			gpio16 = getOutputPin(gpio16, RaspiPin.GPIO_16, pinmode);
			return gpio16;
		}
		if (gpioString.equals("GPIO_17")) {
			gpio17 = getOutputPin(gpio17, RaspiPin.GPIO_17, pinmode);
			return gpio17;
		}
		if (gpioString.equals("GPIO_18")) {
			gpio18 = getOutputPin(gpio18, RaspiPin.GPIO_18, pinmode);
			return gpio18;
		}
		if (gpioString.equals("GPIO_19")) {
			gpio19 = getOutputPin(gpio19, RaspiPin.GPIO_19, pinmode);
			return gpio19;
		}
		if (gpioString.equals("GPIO_20")) {
			gpio20 = getOutputPin(gpio20, RaspiPin.GPIO_20, pinmode);
			return gpio20;
		}
		if (gpioString.equals("GPIO_21")) {
			gpio21 = getOutputPin(gpio21, RaspiPin.GPIO_21, pinmode);
			return gpio21;
		}
		if (gpioString.equals("GPIO_22")) {
			gpio22 = getOutputPin(gpio22, RaspiPin.GPIO_22, pinmode);
			return gpio22;
		}
		if (gpioString.equals("GPIO_23")) {
			gpio23 = getOutputPin(gpio23, RaspiPin.GPIO_23, pinmode);
			return gpio23;
		}
		if (gpioString.equals("GPIO_24")) {
			gpio24 = getOutputPin(gpio24, RaspiPin.GPIO_24, pinmode);
			return gpio24;
		}
		if (gpioString.equals("GPIO_25")) {
			gpio25 = getOutputPin(gpio25, RaspiPin.GPIO_25, pinmode);
			return gpio25;
		}
		if (gpioString.equals("GPIO_26")) {
			gpio26 = getOutputPin(gpio26, RaspiPin.GPIO_26, pinmode);
			return gpio26;
		}
		if (gpioString.equals("GPIO_27")) {
			gpio27 = getOutputPin(gpio27, RaspiPin.GPIO_27, pinmode);
			return gpio27;
		}
		if (gpioString.equals("GPIO_28")) {
			gpio28 = getOutputPin(gpio28, RaspiPin.GPIO_28, pinmode);
			return gpio28; 
		}
		if (gpioString.equals("GPIO_29")) {
			gpio29 = getOutputPin(gpio29, RaspiPin.GPIO_29, pinmode);
			return gpio29;
		}
		if (gpioString.equals("GPIO_30")) {
			gpio30 = getOutputPin(gpio30, RaspiPin.GPIO_30, pinmode);
			return gpio30;
		}
		if (gpioString.equals("GPIO_31")) {
			gpio31 = getOutputPin(gpio31, RaspiPin.GPIO_31, pinmode);
			return gpio31;
		}
		

		// Reached only when no name above matched.
		return null;
	}

	/**
	 * Returns the cached handle when its mode equals the requested one; otherwise it provisions a
	 * new handle. For example, GPIO_05 is first used by a switch, so it is provisioned as
	 * DIGITAL_OUTPUT. A later dim request asks for SOFT_PWM_OUTPUT, the modes differ, and the old
	 * handle is released and a soft PWM handle is returned. A mode other than the four output
	 * modes yields null.
	 */
	private static GpioPin getOutputPin(GpioPin gpioPin, Pin pin, PinMode pinmode) {
		// check if already initialized
		if (gpioPin == null) {
			// not initialized yet
			// init.
			if (pinmode.equals(PinMode.PWM_OUTPUT)) {
				return gpio.provisionPwmOutputPin(pin);
			}
			else if (pinmode.equals(PinMode.SOFT_PWM_OUTPUT)) {
				return gpio.provisionSoftPwmOutputPin(pin);
			}
			else if (pinmode.equals(PinMode.DIGITAL_OUTPUT)) {
				return gpio.provisionDigitalOutputPin(pin);
			}
			else if (pinmode.equals(PinMode.ANALOG_OUTPUT)) {
				return gpio.provisionAnalogOutputPin(pin);
			}
			
			return null;
		} else {
			if (gpioPin.getMode().equals(pinmode)) {
				return gpioPin;
			} else {
				// The old handle is released first so the same physical pin can be provisioned
				// again in the new mode.
				gpio.unprovisionPin(gpioPin);
				
				if (pinmode.equals(PinMode.PWM_OUTPUT)) {
					return gpio.provisionPwmOutputPin(pin);
				}
				else if (pinmode.equals(PinMode.SOFT_PWM_OUTPUT)) {
					return gpio.provisionSoftPwmOutputPin(pin);
				}
				else if (pinmode.equals(PinMode.DIGITAL_OUTPUT)) {
					return gpio.provisionDigitalOutputPin(pin);
				}
				else if (pinmode.equals(PinMode.ANALOG_OUTPUT)) {
					return gpio.provisionAnalogOutputPin(pin);
				}
				
				// The old handle is already released here, so the cache becomes null and the next
				// request provisions the pin fresh.
				return null;
			}
		}
	}

	@Override
	public boolean sendMessage(AddressDTO address, EventDTO message) {
		String gpioName = address.getTo();
		CaltalixType type = null;
		try {
			// Any mapping exception is logged and leaves type null, so the method returns false.
			type = (CaltalixType) mappingService.mapToObject(message.getBody(), "type");
		} catch (Exception e) {
			Activator.getLog().log(LogService.LOG_ERROR, "Cannot map body of EventDTO to CaltalixType", e);
		}
		if (type == null) {
			return false;
		}
		
		// The class must match exactly, so a subclass of these DTOs falls through to the
		// invalid-type branch.
		if (type.getClass().equals(PwmDTO.class)) {
			PwmDTO pwmDTO = (PwmDTO) type;
			GpioPinPwmOutput pwm = (GpioPinPwmOutput) mapStringToGpioOutput(gpioName, PinMode.PWM_OUTPUT);
	        // These wiringPi calls set mark-space mode, range and clock for the hardware PWM
	        // generator as a whole; setPwm then gives the high count out of the DTO's range.
	        Gpio.pwmSetMode(Gpio.PWM_MODE_MS);
	        Gpio.pwmSetRange(pwmDTO.getRange());
	        Gpio.pwmSetClock(pwmDTO.getClock());
	        pwm.setPwm(pwmDTO.getHigh());
		}
		else if (type.getClass().equals(DimDTO.class)) {
			DimDTO dimDTO = (DimDTO) type;
			
			// Out-of-range intensity is rejected before any pin is provisioned or changed.
			if (dimDTO.getIntensity() < 0 || dimDTO.getIntensity() > 100)  {
				Activator.getLog().log(LogService.LOG_WARNING, "The chosen PWM intensity " + dimDTO.getIntensity() + " percent is out of the allowed range 0-100 percent.");
				return false;
			}
			
			// use hardware PWM on pins GPIO_01, GPIO_23, GPIO_24 and GPIO_26
			if (gpioName.equals("GPIO_01") || gpioName.equals("GPIO_23") || gpioName.equals("GPIO_24") || gpioName.equals("GPIO_26")) {
				// Only these four names take the hardware PWM path; every other name uses soft
				// PWM.
				GpioPinPwmOutput pwm = (GpioPinPwmOutput) mapStringToGpioOutput(gpioName, PinMode.PWM_OUTPUT);
				
		        Gpio.pwmSetMode(Gpio.PWM_MODE_MS);
		        // Fixed range 1000 with clock 200. Intensity 37 becomes setPwm(370), which is high
		        // for 370 of every 1000 counts, or 37 percent.
		        Gpio.pwmSetRange(1000);
		        Gpio.pwmSetClock(200);
		        
		        // range is 1000, so the intensity in percent is scaled by 10
		        pwm.setPwm(dimDTO.getIntensity() * 10);
		        
		       
		        Activator.getLog().log(LogService.LOG_DEBUG, "Using " + gpioName + " in hard PWM mode with " + dimDTO.getIntensity() + " percent intensity.");
			}
			else {
				// use soft PWM
				GpioPinPwmOutput pwm = (GpioPinPwmOutput) mapStringToGpioOutput(gpioName, PinMode.SOFT_PWM_OUTPUT);
				// Intensity is passed unscaled, so 37 sets value 37, unlike the hardware branch,
				// which multiplies by 10.
				pwm.setPwm(dimDTO.getIntensity());
				Activator.getLog().log(LogService.LOG_DEBUG, "Using " + gpioName + " in soft PWM mode with " + dimDTO.getIntensity() + " percent intensity.");
			}
		}
		else if (type.getClass().equals(SwitchDTO.class)) {
			SwitchDTO switchDTO = (SwitchDTO) type;
			GpioPinDigitalOutput pin = (GpioPinDigitalOutput) mapStringToGpioOutput(gpioName, PinMode.DIGITAL_OUTPUT);
			// A state other than ON or OFF still provisions the pin, leaves it unchanged and
			// returns true.
			if (switchDTO.getState().equals(SwitchDTO.State.ON)) {
				pin.setState(true);
				Activator.getLog().log(LogService.LOG_DEBUG, "Turning ON " + gpioName);
			} else if (switchDTO.getState().equals(SwitchDTO.State.OFF)) {
				pin.setState(false);
				Activator.getLog().log(LogService.LOG_DEBUG, "Turning OFF " + gpioName);
			}
		} else {
			// Any other CaltalixType subtype is logged and reported as not sent.
			Activator.getLog().log(LogService.LOG_ERROR, "Invalid type " + type.getClass() + " for GPIO Communication Service ");
			return false;
		}

		// Reached after any of the three handled branches.
		return true;
	}

	@Override
	public void setAddressService(AddressService addressService) {
		// Injected by the framework; it must be set before push is called.
		this.addressService = addressService;
	}

	public void setMappingService(MappingService mappingService) {
		// Used by sendMessage to turn the event body into a CaltalixType; it must be set before
		// the first message.
		this.mappingService = mappingService;
	}

}
