/*
 * Turns a property file into its ordered lines. Comment and blank lines keep their raw text. Each
 * property, with its continuation lines joined, is loaded on its own into java.util.Properties,
 * which splits it into name and value and unescapes them. The result is a PropertyFile in which
 * every property starts uncommented.
 */
package com.pb.spectrum.common.properties.parser;

import com.pb.spectrum.common.properties.model.CommentLine;
import com.pb.spectrum.common.properties.model.PropertyFile;
import com.pb.spectrum.common.properties.model.PropertyFileLine;
import com.pb.spectrum.common.properties.model.PropertyLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a property file (a template) into its comments, blank lines and properties, in order.
 */
public class PropertyFileReader {
    public PropertyFile read(InputStream inputStream) throws IOException {
        // Same encoding as Properties.load(InputStream)
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
        List<PropertyFileLine> lines = new ArrayList<>();

        String line;
        while ((line = reader.readLine()) != null) {
            // The stripped text only decides the kind of line; a CommentLine keeps the unstripped
            // original.
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#") || text.startsWith("!")) {
                lines.add(new CommentLine(line));
                continue;
            }

            // A property may go on over the next lines
            StringBuilder logicalLine = new StringBuilder(line);
            // This tests the line just read, so a chain of continuations is followed to its end.
            // If the stream ends after a trailing backslash, the loop stops with what it has.
            while (continues(line) && (line = reader.readLine()) != null) {
                logicalLine.append('\n').append(line);
            }

            // Properties splits the name from the value and unescapes both
            Properties properties = new Properties();
            properties.load(new StringReader(logicalLine.toString()));
            // The logical line holds a single property, so the first name is taken.
            String name = properties.stringPropertyNames().iterator().next();
            lines.add(new PropertyLine(name, properties.getProperty(name), false));
        }

        PropertyFile propertyFile = new PropertyFile();
        propertyFile.addLines(lines);
        return propertyFile;
    }

    private static boolean continues(String line) {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        // An odd count means the last backslash escapes the line end. For example, "a, \" (one
        // backslash) continues, while "C:\\" (two) ends with an escaped backslash.
        return backslashes % 2 == 1;
    }
}
