package com.caltalix.service.io.serial.impl;

import com.caltalix.core.communication.dto.AddressDTO;

/**
 * Class to parse serial port and baud rate from an address
 *
 */
public class SerialConfiguration {
	
	private String port;
	private int baud;
	private AddressDTO address;
	
	/**
	 * For "x@/dev/ttyUSB0:9600" this gives port "/dev/ttyUSB0" and baud 9600, and the DTO's "to"
	 * becomes "/dev/ttyUSB0:9600". A missing ':' or a non-numeric baud throws.
	 */
	public SerialConfiguration(AddressDTO address) {
		// the part after the last '@' is expected as [port]:[baud]
		String[] addrPort = address.getTo().split("@");
		// cut off address parts
		String[] addrComp = addrPort[addrPort.length-1].split(":");
		// set port / baud
		port = addrComp[0];
		baud = Integer.valueOf(addrComp[1]);
		// add corrected  destination address
		address.setTo(addrPort[addrPort.length-1]);
		// set address object to destination address
		this.address = address;
	}
	public String getPort() { return port; }
	public int getBaud() { return baud; }
	public AddressDTO getAddressDTO() { return address; }
}
