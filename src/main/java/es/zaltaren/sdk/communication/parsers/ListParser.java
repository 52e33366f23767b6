/*
 * Parses the text of a JSON array into a list by running an element parser on each element's
 * string form.
 */
package es.zaltaren.sdk.communication.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListParser<T> implements Parser<List<T>> {

  public static final String TAG = "h";
  private Parser<T> parser;

  public ListParser(Parser<T> parser) {
    this.parser = parser;
  }

  public final List<T> parseList(String str) throws JSONException {
    List<T> result;
    if (str == null || str.isEmpty()) {
      return new ArrayList<>();
    } else {
      // Only a malformed top-level array can make this method throw; failures in single elements
      // are handled below.
      JSONArray jsonArray = new JSONArray(str);
      result = new ArrayList<>(jsonArray.length());
      for (int i = 0; i < jsonArray.length(); i++) {
        T t = null;
        try {
          // An element whose parser throws JSONException or returns null is dropped, so the result
          // can be shorter than the array while the rest keep their order.
          t = parser.parse(jsonArray.get(i).toString());
        } catch (JSONException e) {
          // Elements that fail to parse are skipped.
        }
        if (t != null) {
          result.add(t);
        }
      }
      return result;
    }
  }

  @Override public List<T> parse(String string) throws JSONException {
    return parseList(string);
  }
}
