package com.welbezo.common.util.highlight;

import de.java2html.Java2Html;

/**
 * Turns Java source into syntax-highlighted HTML; the work is done by the java2html library.
 */
public class VasJava2HTML {

    public String transform(String javaSource) {
        return Java2Html.convertToHtml(javaSource);
    }
}
