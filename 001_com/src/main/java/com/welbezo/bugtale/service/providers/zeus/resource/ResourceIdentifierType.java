package com.welbezo.bugtale.service.providers.zeus.resource;

/**
 * Typing for specific types of resources identifiers allowed.
 *
 */
public enum ResourceIdentifierType {

    /**
     * The exact identifier for the resource, e.g. exact path for files.
     */
    EXACT_NAME,

    /**
     * Any part of identifier for the resource must match, e.g. any file name for files.
     */
    ANY_NAME,

    /**
     * Similar to {@link #ANY_NAME} but resource will only match if it is the only match.
     */
    SOLE_NAME

}
