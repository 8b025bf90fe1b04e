/*
 * Loads an INI-style file into a map from section name to Properties and answers lookups by
 * section and key. The constructor decodes the file with LocaleUtil.currentCharset() and passes
 * each line to parseLine. parseLine tracks the open section in the currentSection and
 * currentProperties fields. Key=value lines that appear before any section header are dropped.
 */
package com.ralbevex.diag.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IniConfig {

    private Map<String, Properties> sections = new HashMap<String, Properties>();
    private String currentSection;
    private Properties currentProperties;

    public IniConfig(String path) throws IOException {
        String language = null;
        try {
            language = LocaleUtil.currentCharset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        File file = new File(path);
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), language);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        try {
            readLines(reader);
        } finally {
            // The reader is closed even when parsing throws.
            reader.close();
        }
    }

    private void readLines(BufferedReader reader) throws IOException {
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            parseLine(line);
        }
    }

    private void parseLine(String line) {
        line = line.trim();
        // A trimmed line in [name] form opens a new section, and a repeated header replaces the
        // earlier section's properties.
        if (line.matches("\\[.*\\]")) {
            currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
            currentProperties = new Properties();
            sections.put(currentSection, currentProperties);
        } else if (line.matches(".*=.*")) {
            if (currentProperties != null) {
                // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c". Spaces
                // around '=' are kept, so "a = b" stores key "a ".
                int i = line.indexOf('=');
                String name = line.substring(0, i);
                String value = line.substring(i + 1);
                currentProperties.setProperty(name, value);
            }
        }
    }

    public String getValue(String section, String name) {
        Properties p = sections.get(section);

        if (p == null) {
            return null;
        }

        // Returns null when either the section or the key is missing.
        String value = p.getProperty(name);
        return value;
    }
}
