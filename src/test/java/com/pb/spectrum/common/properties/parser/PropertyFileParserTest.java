/*
 * Checks that reader and writer work together. A template read and written back keeps its comments
 * and blank lines, with each property normalised to name=value. Values set in code, including
 * escapes and separators, load back unchanged through java.util.Properties.
 */
package com.pb.spectrum.common.properties.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pb.spectrum.common.properties.model.PropertyFile;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertyFileParserTest {
    private static String write(PropertyFile file) throws Exception {
        StringWriter writer = new StringWriter();
        new PropertyFileWriter().write(writer, file);
        return writer.toString();
    }

    @Test
    void templateIsWrittenBackInOrder() throws Exception {
        String template = "# Test server\nport = 8080\n\n! other\nnames=a, \\\n    b\n";
        PropertyFile file = new PropertyFileReader().read(new ByteArrayInputStream(template.getBytes(StandardCharsets.ISO_8859_1)));

        // Here "port = 8080" loses its blanks, and the continued line "a, \" plus "    b" joins
        // into "a, b", because Properties drops the leading blanks of a continuation.
        assertEquals(List.of("# Test server", "port=8080", "", "! other", "names=a, b"), write(file).lines().toList());
    }

    @Test
    void writtenFileLoadsBackTheValuesSet() throws Exception {
        PropertyFile file = new PropertyFile();
        file.setValue("dir", "C:\\data\\new");
        file.setValue("odd key=", " leading\tcaf\u00e9");
        file.setValue("off", "x");
        file.commentProperty("off");

        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(write(file).getBytes(StandardCharsets.ISO_8859_1)));

        assertEquals("C:\\data\\new", properties.getProperty("dir"));
        assertEquals(" leading\tcaf\u00e9", properties.getProperty("odd key="));
        // The property is written as "#off=x", which Properties reads as a comment.
        assertFalse(properties.containsKey("off"));
    }
}
