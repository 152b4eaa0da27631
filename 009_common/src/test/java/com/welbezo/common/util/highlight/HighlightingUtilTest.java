/*
 * Highlights a Java snippet as HTML and checks that the angle brackets of the string literal come
 * out escaped.
 */
package com.welbezo.common.util.highlight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HighlightingUtilTest {

    @Test
    void javaSourceBecomesHtml() {
        String html = HighlightingUtil.highlightAsHtml("class A { String s = \"<b>\"; }");

        assertTrue(html.contains("class"), html);
        assertTrue(html.contains("&lt;b&gt;"), html);
        // The raw quoted tag must not survive.
        assertFalse(html.contains("\"<b>\""), html);
    }
}
