/*
 * Appends log entries to a text file. Settings arrive through updated: a level threshold string,
 * whether stack traces are printed, and the file path. logged checks each entry against the
 * threshold for its bundle and opens the file only when an entry first needs writing. Both methods
 * synchronize on the instance, so a file change in updated, which closes the writer and sets it to
 * null, cannot interleave with a write; the next logged call reopens under the new name.
 */
package com.caltalix.service.log.file.impl;

import com.caltalix.core.Utilities;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.exception.general.NotFoundException;
import com.caltalix.service.log.file.Activator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

/**
 * this log listener prints log entries to a file
 * configuration parameters: <br>
 * level: int or a string representing a number
 * print_exception: boolean deciding whether the exception is printed
 * file: path of the file the entries are appended to
 *
 */
public class SimpleFileLogger implements LogListener,ConfiguredService, ManagedService{
	
	/**
	 * Null until the first entry that passes the level check, and again after the file setting
	 * changes.
	 */
	private PrintWriter printWriter;
	private String fileName="./log.txt";
	/**
	 * Kept as a string and passed with the entry's bundle to Utilities.getLogLevelForBundle on
	 * every check.
	 */
	private String logLevelConfig="2";
	private boolean printException = false;

	public SimpleFileLogger() {
		super();

	}
	
	/**
	 * Opens in append mode so existing content survives restarts; an unopenable path becomes a
	 * NotFoundException naming the file, leaving printWriter null.
	 */
	private void openFileIfClosed()throws Exception{
		if (printWriter != null) {
			return;
		}
	    File file = new File(fileName);
	    try{
	    	printWriter = new PrintWriter(
	    			new FileOutputStream(file, true));
	    }catch(FileNotFoundException e){
	    	throw  new NotFoundException("unable to open file" + file, e);
	    }catch(Exception e){
	    	throw e;
	    }
	}

	@Override
	public synchronized void logged(LogEntry entry) {
		
			int currentLevel =entry.getLevel();
			// framework events are only logged at the most verbose level
			if(entry.getMessage().startsWith("ServiceEvent")||
					entry.getMessage().startsWith("BundleEvent")||
					entry.getMessage().startsWith("FrameworkEvent")){
				currentLevel =5;
			}
			// The routine getProperties() message from the configuration admin bundle is discarded
			// whatever its level.
			if(entry.getMessage().equals("getProperties()")&&
					entry.getBundle().getSymbolicName().equals("org.apache.felix.configadmin")){
				return;
			}
			
			
			
			// LogService numbers grow with verbosity (error 1 up to debug 4), so an entry passes
			// when its level is at or below the threshold; with threshold 2, errors and warnings
			// are kept while info (3) and debug (4) are dropped.
			if(currentLevel<=Utilities.getLogLevelForBundle(entry.getBundle(),logLevelConfig)){
				try{
				openFileIfClosed();
				}catch(Exception e){
					// The entry is lost and printWriter stays null, so the write is skipped and
					// the next entry retries the open.
					e.printStackTrace();
				}
				if(printWriter!=null){
					DateTimeFormatter timeStampPattern = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
					String timeString = timeStampPattern.format(LocalDateTime.now());
					
					// Each line holds the timestamp, a pipe, the level name, a colon, the bundle's
					// symbolic name and id, then "> " and the message.
					printWriter.println(timeString+"|"+ Utilities.getLogLevel(currentLevel)+":"+entry.getBundle().getSymbolicName() + " " + entry.getBundle().getBundleId() 
							+ "> " + entry.getMessage());
					if (printException && entry.getException() != null) {
						entry.getException().printStackTrace(printWriter);
					}
					// Flushing per entry keeps the file current even though the writer is only
					// closed on a file change.
					printWriter.flush();
					}
			}
		}


	
	@Override
	public synchronized void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// A null dictionary leaves every current setting unchanged.
		if(properties==null)return;
		
		
		// Checked against the threshold from before this update, and reads the context, so it
		// needs the bundle started.
		if(Utilities.getLogLevelForBundle(Activator.getContext().getBundle(),logLevelConfig)>=LogService.LOG_INFO) System.out.println("INFO:com.caltalix.service.log.file> configuring logger " +properties);
		
		if(properties.get("level")!=null){
			logLevelConfig=properties.get("level").toString();
		}
		if(properties.get("print_exception")!=null){
			boolean pe=false;
			try{
				// Only "true" in any letter case gives true; other text such as "yes" turns stack
				// traces off.
				pe=Boolean.valueOf(properties.get("print_exception").toString());
			}catch(Exception e){
				// dont care
			}
				printException=pe;
		}
		if(properties.get("file")!=null){
			// reopen lazily with the new file name on the next entry
			if(printWriter!=null){
				printWriter.close();
				printWriter=null;
			}
			fileName = properties.get("file").toString();
		}
	}
	@Override
	public Dictionary<String, ?> getDefaultConfiguration() {
		// Values are strings, matching how updated reads each setting through toString.
		Dictionary<String,Object> properties = new Hashtable<>();
		properties.put("level", "1");
		properties.put("print_exception", "false");
		properties.put("file", "./log.txt");
		return properties;
	}
		
}
