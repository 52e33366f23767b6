/*
 * Holds an organization id and a theme id. Both are final fields set once in the constructor.
 */
package es.zaltaren.sdk.communication.remote;

/** The organization and theme of the signed-in SDK account. */
public final class OrganizationThemeHolder {
    public final String organizationId;
    public final String themeId;

    public OrganizationThemeHolder(String organizationId, String themeId) {
        this.organizationId = organizationId;
        this.themeId = themeId;
    }
}
