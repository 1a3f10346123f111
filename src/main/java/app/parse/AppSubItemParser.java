/*
 * Turns an XML response into a list of AppSubItem objects plus a success flag and a message.
 * startElement opens a new item on each item tag and marks any other tag inside it as a field;
 * inside a response tag it marks success and message as status elements. characters gathers text
 * only while a field or status is open. endElement passes the trimmed text to handleField or
 * handleStatus and appends each finished item. getItems, getMessage and isError are read after
 * parsing ends.
 */
package app.parse;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import types.AppStatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AppSubItemParser extends ListXmlHandler<AppSubItem> {

  /**
   * Filled by endElement as each item closes; getItems trims and returns this same list, not a
   * copy.
   */
  private ArrayList<AppSubItem> items;

  private AppSubItem currentItem = null;
  private String currentElement;
  private boolean inItem = false;
  private boolean inField = false;
  private boolean inResponse = false;
  private boolean inStatus = false;
  private boolean success = true;
  private String message = null;
  /**
   * Built across several characters calls because SAX may split one text node; reset to null after
   * each use so text never carries into the next element.
   */
  private StringBuilder text = null;

  public AppSubItemParser() {
    items = new ArrayList<AppSubItem>();
  }

  private void handleStatus(String element, String text) {
    if (text != null) {
      if (element.equals("success")) {
        // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" or "1"
        // sets success to false and makes isError report an error.
        success = Boolean.valueOf(text);
      } else if (element.equals("message")) {
        message = text;
      }
    }
  }


  /**
   * Called only with non-empty, trimmed text, while currentItem holds the item opened by the
   * latest item tag; unknown element names are ignored.
   */
  private void handleField(String element, String text) {

    if ("name".equals(element)) {
      try {
        // The name is decoded twice, so "a%2520b" ends up as "a b"; if the first decode throws and
        // no name is set yet, a few escapes are replaced by hand instead.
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

    } else if ("type".equals(element)) {
      currentItem.setType(text.toLowerCase(DCApplication.locale).trim());
    } else if ("date".equals(element)) {
      currentItem.setDate(text);
    } else if (element.contains("utc") && ("date_utc".equalsIgnoreCase(element) || "utc_time".equalsIgnoreCase(element))) {
      currentItem.setDate_utc(text);
    } else if ("id".equals(element)) {
      currentItem.setId(text);
    } else if ("url".equals(element)) {
      currentItem.setUrl(AppUtils.normalizeUrl(text));
    } else if ("image".equals(element) || "photo_url".equals(element)) {
      String imageUrl = AppUtils.normalizeUrl(text);
      currentItem.setImage(imageUrl.replace(" ", "+"));
    } else if ("description".equals(element)) {

      try {

        String s = URLDecoder.decode(text, "UTF-8");
        currentItem.setDescription(s);
        currentItem.setDescription(URLDecoder.decode(currentItem.getDescription(), "UTF-8"));


      } catch (Exception ex) {
        // could not decode
        if (currentItem.getDescription() == null) {
          text = text.replace("%20", " ")
              .replace("%2F", "/")
              .replace("%40", "@")
              .replace("%60", "`");
          currentItem.setDescription(text);
        }
      }
    } else if ("posted_by_id".equals(element)) {
      currentItem.setPostedbyId(text);
    } else if ("posted_by_name".equals(element)) {
      currentItem.setPostedbyName(text);
    } else if ("posted_by_photo".equals(element)) {
      currentItem.setPostedbyPhoto(text);
    } else if ("posted_to_group_name".equals(element)) {
      currentItem.setPostedToGroupName(text);
    } else if ("posted_to_group_id".equals(element)) {
      currentItem.setPostedToExtGroupId(text);
    } else if ("length_minutes".equals(element)) {
      // A non-numeric value throws NumberFormatException out of endElement and stops the parse.
      currentItem.setLength_minutes(Long.parseLong(text));
    } else if ("is_registered".equals(element)) {
      // yes and no are read in any case; anything else goes through Boolean.parseBoolean, so
      // "true" gives true and "1" gives false.
      if ("yes".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text))
        currentItem.setIs_registered("yes".equalsIgnoreCase(text));
      else
        currentItem.setIs_registered(Boolean.parseBoolean(text));
    } else if ("subtype".equals(element)) {
      currentItem.setAppKind(text);
    } else if ("sub_type".equals(element)) {
      currentItem.setSub_type(text);
    } else if ("status".equals(element))
      currentItem.setStatus(AppStatus.fromString(text));
    else if ("reminder_time_utc".equals(element))
      currentItem.setReminder_time_utc(text);
    else if ("has_options".equals(element)) {
      if ("yes".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text))
        currentItem.setHas_options("yes".equalsIgnoreCase(text));
      else
        currentItem.setHas_options(Boolean.parseBoolean(text));
    } else if ("extra".equals(element)) {
      currentItem.setExtra(text);
    } else if ("filebucket_item_id".equals(element)) {
      currentItem.setFilebucket_item_id(text);
    } else if ("filebucket_last_comment".equals(element)) {
      text = AppUtils.parseEmojiText(text);
      currentItem.setFilebucket_last_comment(text);
    } else if ("filebucket_like_names".equals(element)) {
      currentItem.setFilebucket_like_names(text);
    } else if ("filebucket_i_like".equals(element)) {
      // Only yes, in any case, counts as true.
      currentItem.setFilebucket_i_like("yes".equalsIgnoreCase(text));
    } else if ("filebucket_likes".equals(element)) {

      // Likes and comment counts fall back to 0 when the text is not a whole number, unlike
      // length_minutes.
      long likes = 0;

      try {
        likes = Long.parseLong(text);
      } catch (NumberFormatException e) {
      }

      currentItem.setFilebucket_likes(likes);
    } else if ("filebucket_comment_count".equals(element)) {
      long comment_count = 0;

      try {
        comment_count = Long.parseLong(text);
      } catch (NumberFormatException e) {
      }

      currentItem.setFilebucket_comment_count(comment_count);
    }
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public List<AppSubItem> getItems() {
    items.trimToSize();
    return items;
  }

  /**
   * Any message counts as an error, even when success was true.
   */
  @Override
  public boolean isError() {
    // check error
    return (!success || (message != null));
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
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

    // A closed item is stored even if none of its fields were recognized.
    if (inItem && name.equals("item")) {
      inItem = false;
      if (currentItem != null) {
        items.add(currentItem);
      }

    }

    // Status text is handled when the success or message tag itself closes; response clears only
    // once no status tag is open.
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

    // item is tested first, so tags inside an item are fields even when named success or message.
    if ("item".equals(name)) {
      currentItem = new AppSubItem();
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
