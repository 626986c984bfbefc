/*
 * Minimal model holding just a sha and the inherited url. Commit uses it for parent and tree
 * references.
 */
package com.torrotro.agatha.crawlers.github.models;

public class Sha extends GithubBaseEntity {
    private String sha;
    
    public String getSha() {
        return sha;
    }

    public Sha setSha(String sha) {
        this.sha = sha;
        return this;
    }
}
