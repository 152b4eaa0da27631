/*
 * Holds a search hit's name and path, with Lombok-generated accessors.
 */
package com.melvelio.source.service.api.dto;

import lombok.Data;

@Data
public class SearchResultDto
{
    private String name;
    private String path;
}
