/*
 * Collects ContactField objects from an XML response. Tags named addresses, phones or emails open
 * a section. Inside it, an address, phone or email tag creates the matching field,
 * handleFieldValue stores its child tags' text on that field, and the field is added when its own
 * tag closes. A photoUrl tag outside any section becomes a PhotoField, and success or message tags
 * inside response set the status returned by isError and getMessage.
 */
package app.parse;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContactFieldParser extends ListXmlHandler<ContactField> {

  private ArrayList<ContactField> fields;

  private ContactField currentField = null;
  private String currentElement;
  /**
   * inFieldsSection is open between a section's start and end, inField within one field tag, and
   * inFieldText within any child tag of that field.
   */
  private boolean inField = false;
  private boolean inFieldsSection = false;
  private boolean inFieldText = false;
  private boolean inResponse = false;
  private boolean inStatus = false;
  private boolean inPhotoUrl = false;
  private boolean success = true;
  private String message = null;
  private StringBuilder text = null;

  public ContactFieldParser() {
    fields = new ArrayList<ContactField>();
  }

  private void handleStatus(String element, String text) {
    if (text != null) {
      if (element.equals("success")) {
        success = Boolean.valueOf(text);
      } else if (element.equals("message")) {
        message = text;
      }
    }
  }

  /**
   * Photo fields are added directly, with no section or field tag around them.
   */
  private void addPhotoField(@NonNull String photoUrl) {

    ContactField.PhotoField fld = new ContactField.PhotoField(photoUrl);

    fields.add(fld);
  }

  /**
   * number, email and address all feed setValue, so whichever of them closes last wins;
   * address-only setters are ignored on phone and email fields.
   */
  private void handleFieldValue(String element, String text) {

    // fields
    if ("type".equals(element)) {
      currentField.type = text;
    } else if ("privacy".equals(element)) {
      currentField.privacy = text;
    } else if ("address1".equals(element)) {
      currentField.setValue(text);
    } else if ("address2".equals(element)) {
      currentField.setAddress2(text);
    } else if ("address3".equals(element)) {
      currentField.setAddress3(text);
    } else if ("address4".equals(element)) {
      currentField.setAddress4(text);
    } else if ("address5".equals(element)) {
      currentField.setAddress5(text);
    } else if ("country".equals(element)) {
      currentField.setCountry(text);
    } else if ("number".equals(element)) {
      currentField.setValue(text);
    } else if ("email".equals(element)) {
      currentField.setValue(text);
    } else if ("address".equals(element)) {
      currentField.setValue(text);
    }

  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public List<ContactField> getItems() {
    fields.trimToSize();
    return fields;
  }

  @Override
  public boolean isError() {
    // check error
    return (!success || (message != null));
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (inFieldText || inStatus || inPhotoUrl) {
      if (text == null) {
        text = new StringBuilder();
      }
      text.append(ch, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    // group ends
    if (inFieldsSection) {

      // The section closes before the other checks run, so in the same call the field-text and
      // field-end branches no longer see it.
      if (name.equalsIgnoreCase("addresses") || name.equalsIgnoreCase("phones") || name.equalsIgnoreCase("emails")) {
        inFieldsSection = false;
      }
    }

    // Within a field every child end goes here first, so a nested address tag is stored as field
    // text rather than ending the field.
    if (inFieldsSection && inFieldText) {

      inFieldText = false;

      if (text != null && text.length() > 0) {
        handleFieldValue(name, text.toString().trim());
      }

      text = null;
    } else if (inFieldsSection && inField && (name.equalsIgnoreCase("address") || name.equalsIgnoreCase("phone") || name.equalsIgnoreCase("email"))) {

      inField = false;

      if (currentField != null) {
        fields.add(currentField);
      }

    } else if (!inFieldsSection && !inField && inPhotoUrl) {

      // single tag

      if (text != null && text.length() > 0) {

        // Reached on the end of a tag while a photo URL is open outside any section; blank text
        // adds no field, but the flag is still cleared.
        addPhotoField(text.toString().trim());
      }

      text = null;
      inPhotoUrl = false;
    }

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

    // photoUrl is tested before everything else and matched in any case, such as PHOTOURL.
    if ("photoUrl".equalsIgnoreCase(name)) {

      inPhotoUrl = true;
    } else if ("addresses".equalsIgnoreCase(currentElement)) {
      inFieldsSection = true;
    } else if ("phones".equalsIgnoreCase(currentElement)) {
      inFieldsSection = true;
    } else if ("emails".equalsIgnoreCase(currentElement)) {
      inFieldsSection = true;
    } else if (inFieldsSection && !inField && "address".equalsIgnoreCase(currentElement)) {
      currentField = new ContactField.AddressField();
      inField = true;
    } else if (inFieldsSection && !inField && "phone".equalsIgnoreCase(currentElement)) {
      currentField = new ContactField.PhoneField();
      inField = true;
    } else if (inFieldsSection && !inField && "email".equalsIgnoreCase(currentElement)) {
      currentField = new ContactField.EmailField();
      inField = true;
    } else if (inField) {
      // Every tag opened inside a field, even one named address, phone or email, is read as a
      // value of that field.
      inFieldText = true;
    } else if ("response".equals(currentElement)) {
      inResponse = true;
    } else if (inResponse && ("success".equals(currentElement)
        || "message".equals(currentElement))) {
      inStatus = true;
    }
  }
}
