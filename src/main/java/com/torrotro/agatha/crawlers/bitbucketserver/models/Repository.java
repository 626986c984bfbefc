/*
 * A repository as read from the server: its numeric id, name and slug, plus the project it sits
 * in, with that project's own id, key and name.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models;

public class Repository extends BaseEntity {
    /**
     * A primitive int, so an answer without an id leaves it at 0 rather than null.
     */
    private int id;
    private String name;
    private String slug;
    private Project project;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public Project getProject() {
        return project;
    }

    public static class Project {
        private int id;
        private String key;
        private String name;

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }
}
