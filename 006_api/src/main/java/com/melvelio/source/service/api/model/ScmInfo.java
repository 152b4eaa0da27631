package com.melvelio.source.service.api.model;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Describes a provider: its id, display name, default server and the option keys it accepts.
 */
@Data
@AllArgsConstructor
public class ScmInfo
{
    private String id;
    private String name;
    private String url;
    private List<String> optionKeys;

    public ScmInfo(String id, String name, String url) {
        this(id, name, url, Collections.emptyList());
    }
}
