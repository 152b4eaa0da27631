package com.melvelio.github.model;

/**
 * Body of a GraphQL POST: {"query": "..."}.
 */
public class GraphQLQuery {
    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
