/*
 * Turns an organization's theme JSON into an OrganizationTheme; the holder class only groups the
 * parser and cannot be instantiated.
 */
package es.zaltaren.sdk.communication.remote.parsers.organization;

import es.zaltaren.sdk.communication.parsers.JsonUtils;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.organization.OrganizationTheme;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeParsers {
    private ThemeParsers() {
    }

    /** {"id","name","primary_color","secondary_color","logo_url"}. */
    public static final class ThemeParser implements Parser<OrganizationTheme> {
        @Override
        public OrganizationTheme parse(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // The null default matters: an absent logo gives a null URL, not a URL built from an
            // empty string.
            String logo = JsonUtils.optString(json, "logo_url", null);
            // Only "id" is required. name and both colours fall back to the empty string through
            // optString, so a partial theme still parses.
            return new OrganizationTheme(json.getString("id"), json.optString("name"),
                    json.optString("primary_color"), json.optString("secondary_color"),
                    logo == null ? null : new URL(logo));
        }
    }
}
