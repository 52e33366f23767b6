/*
 * Immutable category of POIs: a code, a display name, icon URLs for the selected and unselected
 * states, and per-language custom fields. Every value is stored as given, with no defaults or
 * checks, so any argument left null stays null.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.URL;

import java.util.Map;

public class PoiCategory {
    private final String identifier;
    private final String code;
    private final String name;
    /**
     * Either icon URL may be relative. URL.asStringURL resolves it against the SDK base, and
     * getLastTerm gives the icon's file name.
     */
    private final URL selectedIconUrl;
    private final URL unselectedIconUrl;
    private final Map<String, Object> customFields;

    public PoiCategory(String identifier, String code, String name, URL selectedIconUrl,
            URL unselectedIconUrl, Map<String, Object> customFields) {
        this.identifier = identifier;
        this.code = code;
        this.name = name;
        this.selectedIconUrl = selectedIconUrl;
        this.unselectedIconUrl = unselectedIconUrl;
        this.customFields = customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** "search" marks the venues that the app's search lists. */
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public URL getSelectedIconUrl() {
        return selectedIconUrl;
    }

    public URL getUnselectedIconUrl() {
        return unselectedIconUrl;
    }

    /** Display names per language ("TR", "EN"). */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
