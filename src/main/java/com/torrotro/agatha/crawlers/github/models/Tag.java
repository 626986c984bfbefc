/*
 * Jackson model of an annotated tag object: its name, message and tagger, the object it points at,
 * and its own sha. Unknown fields are skipped.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag extends GithubBaseEntity {
    private String message;
    /**
     * The sha of the tag object itself, which differs from the sha of the commit held in object.
     */
    private String sha;
    private String tag;
    private User tagger;
    /**
     * The target the tag points at, read from the JSON object field as a TypedResource.
     */
    private TypedResource object;
    /**
     * Its name matches a JSON key directly, so it is read from a ref key when one is present and
     * otherwise stays null.
     */
    private String ref;

    public String getMessage() {
        return message;
    }

    public Tag setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getSha() {
        return sha;
    }

    public Tag setSha(String sha) {
        this.sha = sha;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public Tag setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public User getTagger() {
        return tagger;
    }

    public Tag setTagger(User tagger) {
        this.tagger = tagger;
        return this;
    }

    public TypedResource getObject() {
        return object;
    }

    public Tag setObject(TypedResource object) {
        this.object = object;
        return this;
    }

    public String getRef() {
        return ref;
    }

    public Tag setRef(String ref) {
        this.ref = ref;
        return this;
    }
}
