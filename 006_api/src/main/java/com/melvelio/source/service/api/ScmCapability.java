/*
 * Enumerates optional SCM features; search is the only one defined.
 */
package com.melvelio.source.service.api;

public enum ScmCapability
{
    SEARCH
}
