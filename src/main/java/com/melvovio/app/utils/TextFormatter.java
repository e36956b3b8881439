package com.melvovio.app.utils;

public class TextFormatter {

    /**
     * Runs of white space become one space, and the ends are trimmed.
     */
    public static String normalize(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
