package com.caltalix.service.io.serial.impl;

import com.caltalix.service.io.serial.Activator;

import gnu.io.NRSerialPort;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.osgi.service.log.LogService;

/**
 * This class encapsulates the driver part for the given serial port on the operating system. It will process all I/O work
 * and forward raw sensor and device data to upstream communication pipeline
 */
public class SerialController {
	
	private OutputStream out; // output stream
	private NRSerialPort serial; // the port, closed by disconnect
	
	/**
	 * Volatile because disconnect() writes it from the caller's thread while the reader thread
	 * reads it.
	 */
	private volatile boolean active=true;
	private Thread runner;

	/**
	 * This method will configure access to the serial channel (port, baud and so on), connect to it and,
	 * when successful, will prepare byte serialization from serial port to deliver to communication pipeline for future processing and handling
	 * @param conf
	 * @throws Exception
	 */
	public void connect(final SerialCommunicationService sv, final SerialConfiguration conf) throws Exception {
		// setup serial connection parameters
		serial = new NRSerialPort(conf.getPort(), conf.getBaud());
		
		// connect and exit if unable to do so
		if (!serial.connect())
		{
			Activator.getLog().log(LogService.LOG_ERROR, "error while connecting to serial port "+conf.getPort());
			// On failure this returns without throwing. No reader thread is started, runner stays
			// null, and the output stream is not opened.
			return;
		}
		else { Activator.getLog().log(LogService.LOG_DEBUG, "Connecting to serial port "+conf.getPort()); }
		
		// init message stream reader
		runner = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				InputStream stream = serial.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(stream));
				String line;
				
				while (true)
				{
					try
					{
						// Each line is one message, and readLine() strips the line terminator.
						line = in.readLine();
						if (line == null) break; // end of stream: the port is gone
						if (sv != null) sv.publishMessage(conf, line); // forward
					}
					catch (IOException ex) {
						// a quiet port times out with an IOException too: stop only when the port is gone or closed
						try {
							stream.available();
						} catch (IOException gone) {
							// Errors are logged only while active, so a read failing because of
							// disconnect() stays silent.
							if (active) Activator.getLog().log(LogService.LOG_ERROR, "error while reading from serial port "+conf.getPort(), gone);
							break;
						}
					}
					
					// The interrupt flag is checked only after a read returns or fails.
					// Thread.interrupted() also clears the flag.
					if (Thread.interrupted() || (!active)) break;
				}
			}
		});
		runner.start();
		
		// init data stream writer
		this.out = new DataOutputStream(serial.getOutputStream());
	}

	/**
	 * This simply byte serialize a string and send it over the serial port at the other side. It currently does not provide any message fragmentation
	 * @param string
	 * @throws Exception
	 */
	public void write(String string) throws Exception {
		// now send content of data stream to serial port
		byte[] data = string.getBytes();
		for (byte c:data) {
			// getBytes() uses the platform default charset. Each byte is written separately to the
			// unbuffered stream.
			out.write(c);
		}
		// send newline to make receiver deserialization easier
		out.write(10);
	}
	
	/**
	 * send string over the serial port without adding \n at the end of the message (used for bluetooth rfcomm)
	 * @param string
	 * @throws Exception
	 */
	public void writeString(String string) throws Exception {
		// now send content of data stream to serial port
		byte[] data = string.getBytes();
		// No newline is appended, so the receiver cannot split messages by line. Long messages
		// rely on the BT markers added by the caller.
		out.write(data);
	}
	
	/**
	 * disconnect serial port
	 */
	public void disconnect() {
		// Cleared before the interrupt and the port close, so the reader treats the resulting read
		// errors as a normal stop and does not log them.
		this.active = false;
		// no reader thread exists if the port could not be connected
		if (this.runner != null) this.runner.interrupt();
		// release the port and its lock
		if (this.serial != null && this.serial.isConnected()) this.serial.disconnect();
	}
}
