package es.zaltaren.sdk.communication.parsers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {

  private static final String TAG = "c";

  /**
   * Formatter shared by the date formatter and parsers below.
   */
  private static SimpleDateFormat formatter =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");

  public static final class DateFormatter {

    /**
     * Formats a date with the shared formatter.
     * @param date to format.
     * @return formatted date string, or null when the date is null.
     */
    public static String format(Date date) {
      // Uses the default time zone, written as an RFC 822 offset by the Z field.
      return date == null ? null : ((SimpleDateFormat) formatter.clone()).format(date);
    }

  }

  public static final class DateParser implements Parser<Date> {

    /**
     * Tries to parse a date string.
     * @param date to parse.
     * @return null on error or instant parsed.
     */
    public static Date parseDate(String date) {
      if (date == null || date.isEmpty()) {
        return null;
      }
      try {
        // Parsing starts at the beginning and may stop before the end, so trailing text is
        // ignored. The formatter is lenient, so out-of-range fields roll over instead of failing.
        return ((SimpleDateFormat) formatter.clone()).parse(date);
      } catch (ParseException e) {
        return null;
      }
    }

    @Override public Date parse(String string) {
      return parseDate(string);
    }
  }

  /**
   * Unlike DateParser this never returns null: missing or unparsable input becomes the epoch, 0
   * ms.
   */
  public static final class EpochDateParser implements Parser<Date> {

    /**
     * Parses a date, falling back to the epoch on missing or invalid input.
     */
    public static Date parseDateOrEpoch(String date) {
      Date result;
      if (date == null || date.isEmpty()) {
        result = new Date(0);
      } else {
        try {
          result = ((SimpleDateFormat) formatter.clone()).parse(date);
        } catch (ParseException e) {
          result = new Date(0);
        }
      }
      return result;
    }

    @Override public Date parse(String string) {
      return parseDateOrEpoch(string);
    }
  }

}
