/*
 * Reads one point-of-interest JSON object into a PointOfInterest, a ZaltarenEvent subclass. It
 * fills the id, name, info and custom fields, a position circle and, when present, a conversion
 * area and a conversion circle. PoiListParser reuses this per-element parser over a JSON array.
 */
package es.zaltaren.sdk.communication.parsers;

import es.zaltaren.sdk.model.cartography.Circle;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.maps.MapConverter;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointOfInterest extends ZaltarenEvent {

  public static final class PoiParser implements Parser<ZaltarenEvent> {
    
    private static CustomFields.CustomFieldsParser customFieldsParser = new CustomFields.CustomFieldsParser();

    @Override public ZaltarenEvent parse(String str) throws JSONException {
      JSONObject POI = new JSONObject(str);
      PointOfInterest result = new PointOfInterest();
      // id, name, info, project_id and the position fields are read with get methods, so if any
      // one is missing the whole object fails with JSONException, and PoiListParser then skips
      // that element.
      result.setId(POI.getInt("id"));
      result.name = POI.getString("name");
      result.info = POI.getString("info");

      // Skipped when conversion_area is absent or JSON null, which leaves conversionArea unset.
      if (!POI.isNull("conversion_area")) {
        result.conversionArea = AreaParsers.AreaParser.parseArea(POI.getString("conversion_area"));
      }
      result.customFields =
              MapConverter.convert(CustomFields.CustomFieldsParser.parseFields(
                      JsonUtils.optString(
                              POI,
                              "custom_fields",
                              null
                      )
              ));

      String projectId = POI.getString("project_id");
      JSONObject position = POI.getJSONObject("position");
      String floorId = position.getString("floor_id");
      // position is flat: lat and lng form the geographic coordinate and x and y the cartesian
      // one, all narrowed from double to float.
      Coordinate coordinate = new Coordinate(
              (float) position.getDouble("lat"),
              (float) position.getDouble("lng"));
      CartesianCoordinate cartesianCoordinate = new CartesianCoordinate(
          (float) position.getDouble("x"),
          (float) position.getDouble("y"));

      Point point = new Point(projectId,
          floorId,
          coordinate,
          cartesianCoordinate);
      float radius = (float) position.getDouble("radius");

      result.positionArea = new Circle(point, radius);

      // The same conversion_area key is read again here as an object. Unlike position, it nests
      // its coordinates under georeferences and cartesians, and the circle takes the top-level
      // project_id.
      JSONObject conversionArea = POI.optJSONObject("conversion_area");

      if (conversionArea != null) {
        String conversionProjectId = POI.getString("project_id");
        floorId = conversionArea.getString("floor_id");

        JSONObject georeferences = conversionArea.getJSONObject("georeferences");
        coordinate = new Coordinate(
                (float) georeferences.getDouble("lat"),
                (float) georeferences.getDouble("lng"));

        JSONObject cartesians = conversionArea.getJSONObject("cartesians");
        cartesianCoordinate = new CartesianCoordinate(
                (float) cartesians.getDouble("x"),
                (float) cartesians.getDouble("y"));

        point = new Point(conversionProjectId,
                floorId,
                coordinate,
                cartesianCoordinate);
        radius = (float) conversionArea.getDouble("radius");

        result.conversionCircle = new Circle(point, radius);
      }
      return result;
    }
  }

  /**
   * Parses a JSON array of events into event objects.
   */
  public static final class PoiListParser extends ListParser<ZaltarenEvent> {

    /**
     * Sets PoiParser as the element parser of ListParser.
     */
    public PoiListParser() {
      super(new PoiParser());
    }

  }

}
