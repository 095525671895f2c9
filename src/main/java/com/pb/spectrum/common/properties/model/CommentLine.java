package com.pb.spectrum.common.properties.model;

/**
 * A comment or blank line, kept as it stands.
 */
public class CommentLine implements PropertyFileLine {
    /**
     * Kept untrimmed, so writing it back gives the indentation and comment mark as they were read.
     */
    private final String text;

    public CommentLine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
