package com.melvelio.source.service.api.dto;

import lombok.Data;

/**
 * Also a JMapper target: field names match the provider beans (name, defaultBranch).
 */
@Data
public class RepositoryDto
{
    private String name;
    private String defaultBranch;
}
