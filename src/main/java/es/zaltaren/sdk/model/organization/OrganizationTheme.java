/*
 * Immutable branding values of an organization; the colours are kept as the strings given, with no
 * parsing or checking, and the logo is only referenced by URL.
 */
package es.zaltaren.sdk.model.organization;

import es.zaltaren.sdk.model.URL;

public final class OrganizationTheme {
    public final String identifier;
    public final String name;
    public final String primaryColor;
    public final String secondaryColor;
    public final URL logoUrl;

    public OrganizationTheme(String identifier, String name, String primaryColor, String secondaryColor,
            URL logoUrl) {
        this.identifier = identifier;
        this.name = name;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.logoUrl = logoUrl;
    }
}
