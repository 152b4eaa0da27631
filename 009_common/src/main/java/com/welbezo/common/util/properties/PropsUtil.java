/*
 * Writes a string map to a properties file and reads one back as a map. Failures are logged rather
 * than thrown: a failed save leaves the caller with no error, and a failed load returns an empty
 * or partial map.
 */
package com.welbezo.common.util.properties;

import com.google.common.collect.Maps;
import com.welbezo.common.util.IOUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropsUtil {

    private static final Logger logger = LoggerFactory.getLogger(PropsUtil.class);

    public static void savePropsQuietly(
        File propsFile,
        Map<String, String> propsAsMap) {
        try {
            // Validate the props file's parent directory exists (would be useless otherwise!)
            if (!propsFile.getParentFile().isDirectory()) {
                logger.error(
                    "Error writing props to props file that doesn't have parent folder. Parent folder: {}.",
                    propsFile.getParentFile());
                return;
            }
            Properties props = new Properties();
            for (Map.Entry<String, String> entry : propsAsMap.entrySet()) {
                // Properties rejects null values, so null entries are skipped rather than failing
                // the whole save.
                if (entry.getValue() != null) {
                    props.setProperty(entry.getKey(), entry.getValue());
                }
            }
            saveProps(propsFile, props);
        } catch (Exception e) {
            logger.error("Error saving props: {}", propsFile, e);
        }
    }

    private static void saveProps(File propsFile, Properties props) throws Exception {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(propsFile);
            props.store(fileWriter, null);
        } finally {
            IOUtil.closeQuietly(fileWriter);
        }
    }

    public static Map<String, String> loadPropsAsMapQuietly(File propsFile) {
        Map<String, String> propsAsMap = Maps.newHashMap();
        try {
            Properties props = loadProps(propsFile);
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                // A file read through Properties.load yields only String keys and values, so these
                // casts hold.
                propsAsMap.put((String) entry.getKey(), (String) entry.getValue());
            }
        } catch (Exception e) {
            logger.info("Error loading props file {}", propsFile, e);
        }
        return propsAsMap;
    }

    private static Properties loadProps(File propsFile) throws Exception {
        Properties props = new Properties();
        // A missing or unreadable file yields an empty Properties, so the caller gets an empty map
        // without an exception.
        if (!propsFile.canRead()) {
            logger.warn("Cannot load properties from file {}.", propsFile);
            return props;
        }
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(propsFile);
            props.load(fileReader);
        } finally {
            IOUtil.closeQuietly(fileReader);
        }
        return props;
    }
}
