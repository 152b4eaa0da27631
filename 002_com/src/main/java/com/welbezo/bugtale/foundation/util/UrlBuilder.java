/*
 * Builds a URL string from a base, an optional path and query parameters. Parameters accumulate
 * through chained addParam calls and are emitted by build.
 */
package com.welbezo.bugtale.foundation.util;

import java.util.ArrayList;
import java.util.List;

public class UrlBuilder{

    private final String base;
    private final String path;
    private final List<Parameter> params;

    public UrlBuilder(String base){
        this(base, "");
    }

    /**
     * Base and path are trimmed, and an empty path means no path segment is added.
     */
    public UrlBuilder(String base, String path){
        this.base = base.trim();
        this.path = path.trim();
        params = new ArrayList<Parameter>();
    }

    public UrlBuilder addParam(String name, String value){
        params.add(Parameter.of(name, value));
        return this;
    }

    /**
     * A "/" is inserted only when a path exists and the base lacks a trailing slash. Example: base
     * "x", path "api", params a=1 and b=2 give "x/api?a=1&b=2".
     */
    public String build(){
        StringBuilder sb = new StringBuilder(base);
        if(!path.isEmpty()){
            if(!base.endsWith("/"))
                sb.append('/');
            sb.append(path);
        }
        boolean isFirst = true;
        for(Parameter param : params){
            // Parameters appear in insertion order, duplicates included, and names and values are
            // appended without encoding.
            sb.append(isFirst ? '?' : '&').append(param.name).append("=").append(param.value);
            isFirst = false;
        }

        return sb.toString();
    }

    static class Parameter{
        final String name;
        final String value;

        static Parameter of(String name, String value){
            return new Parameter(name, value);
        }

        private Parameter(String name, String value){
            this.name = name;
            this.value = value;
        }
    }
}
