/*
 * Builds CheckInItem objects from an XML response and records the response's success flag and
 * message. An item tag starts a new item, and every tag inside it is a field whose gathered text
 * goes to handleField when it closes. Success or message tags inside response go to handleStatus.
 * Field values are converted to strings, yes-flags, numbers or a server check-in type as they
 * arrive.
 */
package app.parse;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CheckInParser extends ListXmlHandler<CheckInItem> {

  /**
   * The same list that getItems trims and returns.
   */
  private ArrayList<CheckInItem> items;

  private CheckInItem currentItem = null;
  private String currentElement;
  private boolean inItem = false;
  private boolean inField = false;
  private boolean inResponse = false;
  private boolean inStatus = false;
  private boolean success = true;
  private String message = null;
  /**
   * Accumulates text across split characters calls; cleared after every field or status end.
   */
  private StringBuilder text = null;

  public CheckInParser() {
    items = new ArrayList<CheckInItem>();
  }

  private void handleStatus(String element, String text) {
    if (text != null) {
      if (element.equals("success")) {
        // Only "true", in any case, yields success; any other text marks the response as failed.
        success = Boolean.valueOf(text);
      } else if (element.equals("message")) {
        message = text;
      }
    }
  }


  /**
   * Receives trimmed, non-empty text for the item most recently opened; unrecognized element names
   * are dropped silently.
   */
  private void handleField(String element, String text) {

    if ("name".equals(element)) {

      try {
        // Decoding twice turns "x%2526y" into "x&y"; the hand-made replacements run only if
        // decoding throws before any name was set.
        currentItem.setName(URLDecoder.decode(text, "UTF-8"));
        currentItem.setName(URLDecoder.decode(currentItem.getName(), "UTF-8"));
      } catch (Exception ex) {
        // could not decode
        if (currentItem.getName() == null) {
          text = text.replace("%20", " ")
              .replace("%2F", "/")
              .replace("%40", "@")
              .replace("%60", "`");
          currentItem.setName(text);
        }
      }
    } else if ("registration_id".equals(element)) {
      // Long.parseLong and Integer.parseInt throw NumberFormatException on non-numeric text, which
      // ends the whole parse; the same holds for radius and the attendee counts.
      long longValue = Long.parseLong(text);
      currentItem.setRegistrationId(longValue);
    } else if ("type".equals(element)) {
      currentItem.setType(CheckInItem.ServerCheckInType.fromString(text));
    } else if ("date".equals(element)) {
      currentItem.setDate(text);
    } else if ("date_utc".equals(element)) {
      currentItem.setDate_utc(text);
    } else if ("check_in_time".equals(element)) {
      currentItem.setCheck_in_time(text);
    } else if ("check_in_time_utc".equals(element)) {
      currentItem.setCheck_in_time_utc(text);
    } else if ("check_in_end_time".equals(element)) {
      currentItem.setCheck_in_end_time(text);
    } else if ("check_in_end_time_utc".equals(element)) {
      currentItem.setCheck_in_end_time_utc(text);
    } else if ("check_in_closed".equals(element)) {
      // Flags are true only for yes in any case, lowered with the default locale; "true" or "1"
      // give false.
      String s = text.toLowerCase();
      currentItem.setCheck_in_closed("yes".equals(s));
    } else if ("reminder_zone".equals(element)) {
      currentItem.setReminder_zone(text);
    } else if ("reminder_time_utc".equals(element)) {
      // Keeps the part before the first dot, so "10:15:00.000" is stored as "10:15:00"; text with
      // no dot is kept whole.
      String parts[] = text.split("\\.");
      String ret = parts[0];
      currentItem.setReminder_time_utc(ret);
    } else if ("check_out_time_utc".equals(element)) {
      currentItem.setCheck_out_time_utc(text);
    } else if ("reminder_out_time_utc".equals(element)) {
      currentItem.setReminder_out_time_utc(text);
    } else if ("is_registered".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setIs_registered("yes".equals(s));
    } else if ("latitude".equals(element)) {
      // parseDouble throws NumberFormatException on text that is not a number, ending the parse.
      Double latitude = text != null ? Double.parseDouble(text) : null;
      currentItem.setLatitude(latitude);
    } else if ("longitude".equals(element)) {
      Double longitude = text != null ? Double.parseDouble(text) : null;
      currentItem.setLongitude(longitude);
    } else if ("radius".equals(element)) {
      Long longValue = Long.parseLong(text);
      currentItem.setRadius(longValue);
    } else if ("automatic_beacon".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setAutomatic_beacon("yes".equals(s));
    } else if ("require_check_in_gps".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setRequire_check_in_gps("yes".equals(s));
    } else if ("require_check_out_gps".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setRequire_check_out_gps("yes".equals(s));
    } else if ("require_check_in_beacon".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setRequire_check_in_beacon("yes".equals(s));
    } else if ("require_check_out_beacon".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setRequire_check_out_beacon("yes".equals(s));
    } else if ("code".equals(element)) {
      currentItem.setCode(text);
    } else if ("is_checked_in".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setIs_checked_in("yes".equals(s));
    } else if ("is_checked_out".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setIs_checked_out("yes".equals(s));
    } else if ("attendee_min".equals(element)) {
      int intValue = Integer.parseInt(text);
      currentItem.setAttendee_min(intValue);
    } else if ("attendee_max".equals(element)) {
      int intValue = Integer.parseInt(text);
      currentItem.setAttendee_max(intValue);
    } else if ("attendee_count".equals(element)) {
      int intValue = Integer.parseInt(text);
      currentItem.setAttendee_count(intValue);
    } else if ("is_flex_shift".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setIs_flex_shift("yes".equals(s));
    } else if ("is_admin".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setIs_admin("yes".equals(s));
    } else if ("is_end_user".equals(element)) {
      String s = text.toLowerCase();
      currentItem.setIs_end_user("yes".equals(s));
    }
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public List<CheckInItem> getItems() {
    items.trimToSize();
    return items;
  }

  /**
   * Any message, even with success true, is reported as an error.
   */
  @Override
  public boolean isError() {
    // check error
    return (!success || (message != null));
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text outside fields and status tags, such as whitespace between items, is dropped.
    if (inField || inStatus) {
      if (text == null) {
        text = new StringBuilder();
      }
      text.append(ch, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    if (inField) {
      inField = false;
      if (text != null && text.length() > 0) {
        handleField(name, text.toString().trim());
      }
      text = null;
    }

    // A finished item is appended even if none of its fields matched.
    if (inItem && name.equals("item")) {
      inItem = false;
      if (currentItem != null) {
        items.add(currentItem);
      }

    }

    // Status values are applied when the success or message tag closes; the response flag clears
    // only when no status tag is open.
    if (inResponse)
      if (inStatus) {
        String s = text != null ? text.toString().trim() : null;
        handleStatus(name, s);
        text = null;
        inStatus = false;
      } else if (name.equals("response")) {
        inResponse = false;
      }

    currentElement = null;
  }

  @Override
  public void startElement(String uri, String localName, String name,
                           Attributes atts) throws SAXException {

    currentElement = name;

    // item is tested first, so a success or message tag inside an item is read as a field, not as
    // status.
    if ("item".equals(name)) {
      currentItem = new CheckInItem();
      inItem = true;
    } else if (inItem) {
      inField = true;
    } else if ("response".equals(currentElement)) {
      inResponse = true;
    } else if (inResponse && ("success".equals(currentElement)
        || "message".equals(currentElement))) {
      inStatus = true;
    }
  }
}
