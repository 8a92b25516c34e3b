/*
 * Saves and loads objects as JSON text files, one file per key, inside a configurable directory.
 * The constructor copies the default settings into props, and updated() merges later settings over
 * them. getFilePath builds each file path from those settings. get and store use the injected
 * mapping service to turn file text into an object and back. setMappingService must run first, and
 * it also registers this instance as a DataStoreService.
 */
package com.caltalix.service.datastore.jsonfile.impl;

import com.caltalix.core.Check;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.datastore.api.DataStoreService;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.service.datastore.jsonfile.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * JSON file datastore implementation
 * 
 */
public class JSONFileDataStoreServiceImpl implements DataStoreService, ManagedService,
        ConfiguredService, MappingServiceAware {

    private static final String LF = "\n";
    private static final String ENCODING = "UTF-8";
    private static final String PATH = "path";
    private static final String SEP = "sep";

    /**
     * Holds the current settings as strings. It starts as the defaults, and updated() only adds or
     * overwrites keys, never removes them.
     */
    private Hashtable<String, String> props = new Hashtable<String, String>();
    private MappingService mappingService;

    public JSONFileDataStoreServiceImpl() {
        // getDefaultConfiguration builds a new table on each call, so this copies a fresh set of
        // defaults.
        Enumeration<String> keys = getDefaultConfiguration().keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            props.put(key, getDefaultConfiguration().get(key).toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.datastore.api.DataStoreService#get(java.lang.String, java.lang.Class)
     */
    public <T> List<T> get(String key, Class<T> t) throws Exception {
        // Fails before any file access if no mapping service has been injected.
        Check.serviceNotNull(new Object[] { mappingService });
        String jsonData = readFile(getFilePath(key));
        List<T> result = new ArrayList<T>();
        // The whole file is mapped as one document, so the list holds exactly one element. A
        // missing file makes readFile throw, and that exception reaches the caller.
        result.add(mappingService.mapToObject(jsonData, t));
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltalix.core.datastore.api.DataStoreService#store(java.lang.String,
     * java.lang.Object, java.lang.Class)
     */
    public <T> void store(String key, T value, Class<T> t) throws Exception {
        // This constructor creates or truncates the file. A key that resolves outside the store
        // directory throws in getFilePath before any file is opened.
        PrintWriter writer = new PrintWriter(getFilePath(key), ENCODING);
        try {
            writer.print(mappingService.mapToString(value));
        } finally {
            writer.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.datastore.api.DataStoreService#remove(java.lang.String)
     */
    public boolean remove(String key) {
        try {
            File f = new File(getFilePath(key));
            // delete returns false if the file is absent. Any exception here, including a rejected
            // key, yields false instead of being thrown.
            boolean deleted = f.delete();
            Activator.getLog().log(LogService.LOG_INFO,
                    "Deleting file " + f.getAbsolutePath() + ": " + deleted);
            return deleted;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        // A null dictionary leaves the current settings unchanged.
        if (properties == null) {
            return;
        }
        final Enumeration<String> keys = properties.keys();
        while (keys.hasMoreElements()) {
            final String key = keys.nextElement();
            // Incoming values overwrite existing ones, are stored through toString, and keys not
            // present in the update stay as they were.
            props.put(key, properties.get(key).toString());
        }
        Activator.getLog()
                .log(LogService.LOG_DEBUG, "updated json file store config: " + props);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.config.api.ConfiguredService#getDefaultConfiguration()
     */
    public Dictionary<String, ?> getDefaultConfiguration() {
        Hashtable<String, String> defaults = new Hashtable<String, String>();
        // A relative path resolves against the process working directory.
        defaults.put(PATH, "./store");
        defaults.put(SEP, "/");
        // Configuration Admin uses service.pid to match configuration updates to this service.
        defaults.put(Constants.SERVICE_PID, "com.caltalix.service.datastore.jsonfile");
        defaults.put("ds_type", "persistent");

        return defaults;
    }

    private static String readFile(String fileName) throws IOException {
        // read with the same encoding the files are written with
        BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName), ENCODING));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators and LF is appended after each line, so CRLF becomes
            // LF and a file with no final newline gains one.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(LF);
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    private String getFilePath(String key) {
        final String givenPath = props.get(PATH);
        // The separator is added only if missing. With path "./store" and sep "/" the result is
        // "./store/"; with "./store/" the path stays the same.
        final String dirPath = givenPath
                + (givenPath.endsWith(props.get(SEP)) ? "" : props.get(SEP));
        final File dir = new File(dirPath);
        if (!dir.exists()) {
            Activator.getLog().log(LogService.LOG_INFO,
                    "given location (" + dir + ") does not exist, trying to create it");
            // mkdir creates only the last directory level. Its result is not checked; the
            // isDirectory test below logs a failure.
            dir.mkdir();
        }
        if (!dir.isDirectory()) {
            Activator.getLog().log(LogService.LOG_ERROR,
                    "given location is not a directory and cannot be created");
        }

        // For example, key "a" with the defaults gives "./store/a.json".
        final String filePath = dirPath + key + ".json";
        // Comparing canonical paths rejects keys such as "../x" that would resolve outside the
        // store directory.
        if (!isInsideDirectory(dir, new File(filePath))) {
            throw new IllegalArgumentException("key does not resolve to a file inside the store location: "
                    + key);
        }
        return filePath;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling directory from matching by prefix. For
            // example, "/data/store2/a.json" does not start with "/data/store/".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a canonical path cannot be resolved, the file counts as outside the directory, so
            // getFilePath throws.
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltalix.core.mapping.api.MappingServiceAware#setMappingService(com
     * .caltalix.core.mapping.api.MappingService)
     */
    public void setMappingService(MappingService mappingService) {
        this.mappingService = mappingService;
        Activator.getLog().log(LogService.LOG_INFO, "mapping service injected");
        // The instance becomes visible as a DataStoreService only here, once a mapping service
        // exists. Each call registers it again.
        Activator.getContext().registerService(DataStoreService.class, this,
                this.getDefaultConfiguration());
    }

}
