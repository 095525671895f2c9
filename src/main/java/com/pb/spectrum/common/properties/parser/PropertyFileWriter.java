package com.pb.spectrum.common.properties.parser;

import com.pb.spectrum.common.properties.model.CommentLine;
import com.pb.spectrum.common.properties.model.PropertyFile;
import com.pb.spectrum.common.properties.model.PropertyFileLine;
import com.pb.spectrum.common.properties.model.PropertyLine;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

/**
 * Writes every line of a property file, a commented-out property as {@code #name=value}, escaped so that
 * {@link java.util.Properties#load} gives the same names and values back.
 */
public class PropertyFileWriter {
    /**
     * Lines end with the platform separator, and the writer is flushed but not closed. Spacing and
     * escapes of a template are not kept: "port = 8080" comes back as "port=8080".
     */
    public void write(Writer writer, PropertyFile propertyFile) throws IOException {
        for (PropertyFileLine line : propertyFile.getLines()) {
            if (line instanceof PropertyLine) {
                PropertyLine property = (PropertyLine) line;
                // A null value is written as an empty value.
                writer.write((property.isCommented() ? "#" : "") + escape(property.getName(), true)
                        + "=" + escape(property.getValue().toString(), false));
            } else {
                writer.write(((CommentLine) line).getText());
            }
            writer.write(System.lineSeparator());
        }
        writer.flush();
    }

    private static String escape(String text, boolean name) {
        StringBuilder escaped = new StringBuilder();
        String chars = Objects.toString(text, "");
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            switch (c) {
                // The text C:\data is written with its backslash doubled.
                case '\\' -> escaped.append("\\\\");
                case '\t' -> escaped.append("\\t");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\f' -> escaped.append("\\f");
                // Leading blanks of a value, and any blank or separator in a name, would be lost
                case ' ' -> escaped.append(name || i == 0 ? "\\ " : " ");
                // Only a name needs these escaped. In a value, only the first separator splits the
                // line, and # or ! start a comment only at the start of a line.
                case '=', ':', '#', '!' -> escaped.append(name ? "\\" : "").append(c);
                default -> escaped.append(c < 0x20 || c > 0x7e ? String.format("\\u%04X", (int) c) : String.valueOf(c));
            }
        }
        return escaped.toString();
    }
}
