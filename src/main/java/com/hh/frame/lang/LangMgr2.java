package com.hh.frame.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message texts by domain (a class name), key and language.
 */
public class LangMgr2 {
    private static final Map<String, Properties> TEXTS = new ConcurrentHashMap<String, Properties>();

    /**
     * Reads the UTF-8 file Name.properties beside the class, whose keys are LANG.key, and merges
     * its texts under the class's name.
     */
    public static void loadMerge(Class<?> clazz) throws IOException {
        String file = clazz.getSimpleName() + ".properties";
        try (InputStream in = clazz.getResourceAsStream(file)) {
            if (in == null) {
                throw new IOException("message file not found: " + file);
            }
            Properties props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            TEXTS.computeIfAbsent(clazz.getName(), k -> new Properties()).putAll(props);
        }
    }

    /**
     * The text for the language, or the key itself when none is loaded.
     */
    public static String getValue(String domain, String key, LangEnum lang) {
        Properties props = TEXTS.get(domain);
        return props == null ? key : props.getProperty(lang.name() + "." + key, key);
    }
}
