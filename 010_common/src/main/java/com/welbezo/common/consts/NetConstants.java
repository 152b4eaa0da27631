package com.welbezo.common.consts;

/**
 * The Class NetConstants.
 */
public class NetConstants {

    /** The session cookie name. */
    public static String SESSION_COOKIE_NAME = "JSESSIONID";

    /** The cookie request property. */
    public static String COOKIE_REQUEST_PROPERTY = "Cookie";

    /** The set cookie header request property. */
    public static String SET_COOKIE_REQUEST_PROPERTY = "Set-Cookie";
}
