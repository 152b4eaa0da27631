package com.melvelio.github.model;

import java.util.List;

/**
 * The "blame" object of the GraphQL answer: line ranges, each with its commit.
 */
public class Blame {
    private List<Range> ranges;

    public List<Range> getRanges() {
        return ranges;
    }
}
