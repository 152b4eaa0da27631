package com.melvelio.source.service.api.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Either a token or a username and password; providers prefer the token.
 */
@Data
@NoArgsConstructor
public class Authentication
{
    private String token;
    private String username;
    private String password;

    public Authentication(String token) {
        this.token = token;
    }
}
