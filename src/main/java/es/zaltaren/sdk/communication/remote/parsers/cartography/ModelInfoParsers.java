/*
 * Turns a building-info JSON string into a BuildingModel, or into null when the building has no
 * model. The holder class has a private constructor and only groups the parser, which keeps no
 * state between calls.
 */
package es.zaltaren.sdk.communication.remote.parsers.cartography;

import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.building.BuildingModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelInfoParsers {
    private ModelInfoParsers() {
    }

    /**
     * Reads "model" of a building info: {"id","version","calibrated","file_url","chunk_urls":[..]};
     * null when the building has no model.
     */
    public static final class ModelInfoParser implements Parser<BuildingModel> {
        /**
         * The parser holds no fields, so this one shared instance can serve every caller.
         */
        public static final ModelInfoParser INSTANCE = new ModelInfoParser();

        @Override
        public BuildingModel parse(String string) throws JSONException {
            JSONObject info = new JSONObject(string);
            // isNull is true both for a missing "model" key and for a JSON null, so both give null
            // instead of a JSONException.
            if (info.isNull("model")) {
                return null;
            }
            JSONObject model = info.getJSONObject("model");
            List<URL> chunks = new ArrayList<>();
            // optJSONArray gives null when "chunk_urls" is absent or not an array; the null test
            // in the loop then leaves the chunk list empty.
            JSONArray chunkArray = model.optJSONArray("chunk_urls");
            for (int i = 0; chunkArray != null && i < chunkArray.length(); i++) {
                chunks.add(new URL(chunkArray.getString(i)));
            }
            // The building id comes from the top-level "building" object, not from the model. "id"
            // and "file_url" are required (getString throws JSONException), while version and
            // calibrated default to 0 and false.
            return new BuildingModel(model.getString("id"), info.getJSONObject("building").getString("id"),
                    model.optInt("version"), model.optBoolean("calibrated"),
                    new URL(model.getString("file_url")), chunks);
        }
    }
}
