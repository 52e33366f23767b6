/*
 * Builds PoiCategory objects from JSON, giving ListParser a lambda that turns the text of one
 * category object into one PoiCategory.
 */
package es.zaltaren.sdk.communication.remote.parsers.cartography.poi;

import es.zaltaren.sdk.communication.parsers.CustomFields;
import es.zaltaren.sdk.communication.parsers.JsonUtils;
import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import org.json.JSONObject;

/** [{"id","code","name","selected_icon_url","unselected_icon_url","custom_fields"}]. */
public final class PoiCategoryParser extends ListParser<PoiCategory> {
    public PoiCategoryParser() {
        super(string -> {
            JSONObject json = new JSONObject(string);
            // id, code and both icon URLs are required and throw JSONException when missing. name
            // falls back to the empty string, and custom_fields is handed on as null when absent.
            return new PoiCategory(json.getString("id"), json.getString("code"), json.optString("name"),
                    new URL(json.getString("selected_icon_url")), new URL(json.getString("unselected_icon_url")),
                    CustomFields.CustomFieldsParser.parseFields(JsonUtils.optString(json, "custom_fields", null)));
        });
    }
}
