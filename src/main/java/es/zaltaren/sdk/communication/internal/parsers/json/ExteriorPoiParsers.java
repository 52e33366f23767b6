/*
 * Puts the shared POI parsing behind the Parser interface for exterior points. parse passes the
 * text to PointOfInterestParsers.parse with exterior set to true, so floor_id, x and y may be
 * missing.
 */
package es.zaltaren.sdk.communication.internal.parsers.json;

import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.cartography.Poi;

import org.json.JSONException;

public final class ExteriorPoiParsers {
    private ExteriorPoiParsers() {
    }

    /** The indoor POI shape, with floor_id, x and y optional. */
    public static final class ExteriorPoiParser implements Parser<Poi> {
        @Override
        public Poi parse(String string) throws JSONException {
            return PointOfInterestParsers.parse(string, true);
        }
    }
}
