/*
 * Builds relative file paths from parts, for use below a cache folder; no parts give an empty
 * string.
 */
package es.zaltaren.sdk.communication.remote.cache;

public final class PathBuilder {
    private PathBuilder() {
    }

    /** Joins the parts with "/", e.g. build("101", "11", "x.json") gives "101/11/x.json". */
    public static String build(String... parts) {
        return String.join("/", parts);
    }
}
