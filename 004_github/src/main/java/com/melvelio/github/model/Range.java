/*
 * Holds one blame range from the GraphQL answer: its first and last line, and a nested Commit with
 * oid, URL, authored date, message and an Author with name and avatar URL.
 */
package com.melvelio.github.model;

/**
 * One blame range; field names follow the GraphQL query in BlameApi.
 */
public class Range {
    /**
     * The fields have only getters; nothing in this class sets them, so their values come from
     * whatever fills the object from the answer.
     */
    private int startingLine;
    private int endingLine;
    private int age;
    private Commit commit;

    public int getStartingLine() {
        return startingLine;
    }

    public int getEndingLine() {
        return endingLine;
    }

    public Commit getCommit() {
        return commit;
    }

    public static class Commit {
        private String oid;
        private String commitUrl;
        /**
         * authoredDate stays the raw string from the answer; this class parses no dates.
         */
        private String authoredDate;
        private String message;
        private Author author;

        public String getOid() {
            return oid;
        }

        public String getCommitUrl() {
            return commitUrl;
        }

        public String getAuthoredDate() {
            return authoredDate;
        }

        public String getMessage() {
            return message;
        }

        public Author getAuthor() {
            return author;
        }
    }

    public static class Author {
        private String avatarUrl;
        private String name;

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getName() {
            return name;
        }
    }
}
