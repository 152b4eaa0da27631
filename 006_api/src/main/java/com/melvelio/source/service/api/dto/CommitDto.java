/*
 * Provider-neutral commit fields, all strings, including the timestamp, with Lombok accessors.
 */
package com.melvelio.source.service.api.dto;

import lombok.Data;

@Data
public class CommitDto
{
    private String commit;
    private String commitUrl;
    private String author;
    private String avatarUrl;
    private String message;
    private String timestamp;
}
