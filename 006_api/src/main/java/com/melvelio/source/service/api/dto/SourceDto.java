/*
 * Holds a file's content as one string, with Lombok accessors.
 */
package com.melvelio.source.service.api.dto;

import lombok.Data;

@Data
public class SourceDto
{
    private String content;
}
