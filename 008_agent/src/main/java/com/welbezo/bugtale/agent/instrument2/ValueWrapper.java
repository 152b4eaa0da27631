package com.welbezo.bugtale.agent.instrument2;

/**
 * Builds a message with a link added in brackets: "msg" and "url" give "msg [ url ]", a null
 * message gives "[ url ]", and without a link the message stays as it was.
 */
public final class ValueWrapper {

    private final Object message;
    private String link;

    private ValueWrapper(Object message) {
        this.message = message;
    }

    public static ValueWrapper create(Object message) {
        return new ValueWrapper(message);
    }

    public static ValueWrapper of(Object message) {
        return create(message);
    }

    public final ValueWrapper value(String link) {
        this.link = link;
        return this;
    }

    public final ValueWrapper withMessage(String link) {
        return value(link);
    }

    public final String build() {
        if (link == null) {
            return message == null ? null : message.toString();
        }
        if (message == null) {
            return "[ " + link + " ]";
        }
        return message + " [ " + link + " ]";
    }
}
