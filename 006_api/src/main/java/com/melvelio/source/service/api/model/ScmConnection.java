package com.melvelio.source.service.api.model;

import java.net.URL;

import lombok.Data;

/**
 * Which provider to use, its API address and the credentials.
 */
@Data
public class ScmConnection
{
    private String providerId;
    private URL url;
    private Authentication authentication;
}
