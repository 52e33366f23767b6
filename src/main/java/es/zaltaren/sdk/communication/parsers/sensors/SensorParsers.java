/*
 * Turns a JSON array of buildings into ApsEntry records, one per access point, each tagged with
 * the building id and "wifi" or "ble". For each building, the aps value under sensors.wifi and
 * under sensors.ble is read as text and parsed by IdListParser into its object keys. Each key is
 * then converted to a long code.
 */
package es.zaltaren.sdk.communication.parsers.sensors;

import es.zaltaren.sdk.communication.parsers.JsonUtils;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.internal.db.ApsEntry;
import es.zaltaren.sdk.internal.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorParsers {

  /**
   * Parses a building sensors list into a database entry list.
   */
  public static final class SensorRecordParser implements Parser<List<ApsEntry>> {

    private static final SensorRecordParser INSTANCE = new SensorRecordParser();

    public static final SensorRecordParser getInstance() {
      return INSTANCE;
    }

    @Override public List<ApsEntry> parse(String string) throws JSONException {
      DebugLog.trace();

      List<ApsEntry> result = new ArrayList<>();
      if (string == null || string.length() == 0) return result;

      JSONArray root = new JSONArray(string);

      String buildingId;
      JSONObject building;
      JSONObject sensors;
      JSONObject ble;
      JSONObject wifi;
      Iterable<String> wifiApMacs;
      Iterable<String> bleApMacs;

      for (int i = 0, f = root.length(); i < f; i++) {
        building = root.getJSONObject(i);
        buildingId = building.optString("building_id", "");
        // A building without a building_id ends the loop, so neither it nor any building after it
        // produces entries.
        if (buildingId.length() == 0) break;

        sensors = building.optJSONObject("sensors");

        String bleApString = null;
        if (sensors != null && (ble = sensors.optJSONObject("ble")) != null) {
          bleApString = JsonUtils.optString(ble, "aps", null);
        }

        sensors = building.optJSONObject("sensors");
        String wifiApString = null;
        if (sensors != null) {
          if ((wifi = sensors.optJSONObject("wifi")) != null) {
            wifiApString = JsonUtils.optString(wifi, "aps", null);
          }
        }

        // A missing sensors, wifi, ble or aps value leaves the string null, and parseIds turns
        // that into an empty list.
        wifiApMacs = IdListParser.parseIds(wifiApString);
        bleApMacs = IdListParser.parseIds(bleApString);

        long apCode;
        // Wifi entries for a building are added before its ble entries. Long.parseLong throws
        // NumberFormatException for a key that is not a decimal number, and that exception is not
        // a JSONException. For example, aps text {"101":1,"202":2} under wifi for building b1
        // yields entries (b1, wifi, 101) and (b1, wifi, 202).
        for (String mac : wifiApMacs) {
          apCode = Long.parseLong(mac);
          result.add(new ApsEntry(buildingId, "wifi", apCode));
        }

        for (String mac : bleApMacs) {
          apCode = Long.parseLong(mac);
          result.add(new ApsEntry(buildingId, "ble", apCode));
        }
      }

      DebugLog.trace();
      return result;
    }
  }

  public static final class IdListParser implements Parser<List<String>> {
    private static final IdListParser INSTANCE = new IdListParser();

    @Override public List<String> parse(String string) throws JSONException {
      return parseIds(string);
    }

    /**
     * Returns the keys of the given JSON object.
     * @return list of keys, empty when the string is null or empty.
     */
    public static List<String> parseIds(String string) throws JSONException {
      List<String> result = new ArrayList<>();
      if (string == null || string.length() == 0) return result;
      // Text that is not a JSON object throws JSONException. An empty object has null names and
      // gives an empty list.
      JSONArray idsList = new JSONObject(string).names();
      if (idsList != null) {
        for (int x = 0, f = idsList.length(); x < f; x++) {
          result.add(idsList.getString(x));
        }
      }
      return result;
    }
  }
}
