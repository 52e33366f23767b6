/*
 * Wraps one address string and resolves it on demand: asStringURL puts the formatted SDK base in
 * front of root-relative values, and getLastTerm drops any query or fragment before it takes the
 * final segment.
 */
package es.zaltaren.sdk.model;

import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;

/** A resource address; a value starting with "/" is taken relative to the SDK base URL. */
public final class URL {
    private final String value;

    public URL(String value) {
        this.value = value;
    }

    /**
     * The base is read again on every call rather than stored, and a null value throws
     * NullPointerException here.
     */
    public String asStringURL() {
        return value.startsWith("/") ? ApiEndpoints.baseUrl.format() + value : value;
    }

    /** The last path segment, e.g. "11.png" for "/api/v1/projects/101/floors/11.png". */
    public String getLastTerm() {
        // For "/a/b/11.png?v=2#top" this gives "/a/b/11.png", so the query never reaches the
        // result. A value with no "/" comes back whole, because lastIndexOf gives -1 and
        // substring(0) follows.
        String path = value.replaceAll("[?#].*$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
