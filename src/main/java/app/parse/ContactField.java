/*
 * Models one contact detail parsed from XML: an address, phone, email or photo URL. The abstract
 * base declares the category, value and field-type accessors that each subclass supplies. It gives
 * default address-part, country and extra getters that return null and setters that do nothing;
 * only AddressField overrides the address parts and country, so callers can set them on any field
 * and only addresses keep them. type, groupId and privacy are public fields shared by every kind.
 */
package app.parse;

import androidx.annotation.NonNull;

public abstract class ContactField {

  /**
   * Each subclass returns exactly one of these from getFieldType.
   */
  public enum FieldType {
    address,
    phone,
    email,
    photoUrl
  }

  /**
   * Label per kind: Address, Phone, Email or photo.
   */
  public abstract String getCategory();

  public abstract String getValue();

  public abstract FieldType getFieldType();


  /**
   * Public and written directly by the parser; groupId starts at 0.
   */
  public String type;
  public long groupId;
  public String privacy;

  public String getCountry() {
    return null;
  }

  public String getAddress2() {
    return null;
  }

  public String getAddress3() {
    return null;
  }

  public String getAddress4() {
    return null;
  }

  public String getAddress5() {
    return null;
  }

  /**
   * No subclass overrides the extra getters, so they return null for every kind.
   */
  public String getExtra1() {
    return null;
  }

  public String getExtra2() {
    return null;
  }

  public String getExtra3() {
    return null;
  }

  public String getExtra4() {
    return null;
  }

  /**
   * Base setters ignore their argument; a subclass that does not override one drops that value.
   */
  public void setValue(String value) {
  }

  public void setCountry(String value) {
  }

  public void setAddress2(String address2) {
  }

  public void setAddress3(String address3) {
  }

  public void setAddress4(String address4) {
  }

  public void setAddress5(String address5) {
  }

  /**
   * Holds the first line in value plus country and lines two to five, the only kind that keeps
   * them.
   */
  static class AddressField extends ContactField {

    /**
     * The first address line is stored here, so getValue returns it.
     */
    String value;
    String country;
    String address2, address3, address4, address5;

    @Override
    public String getCategory() {
      return "Address";
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public String getCountry() {
      return country;
    }

    @Override
    public String getAddress2() {
      return address2;
    }

    @Override
    public String getAddress3() {
      return address3;
    }

    @Override
    public String getAddress4() {
      return address4;
    }

    @Override
    public String getAddress5() {
      return address5;
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.address;
    }

    @Override
    public void setValue(String value) {
      this.value = value;
    }

    @Override
    public void setCountry(String value) {
      this.country = value;
    }

    @Override
    public void setAddress2(String value) {
      this.address2 = value;
    }

    @Override
    public void setAddress3(String value) {
      this.address3 = value;
    }

    @Override
    public void setAddress4(String value) {
      this.address4 = value;
    }

    @Override
    public void setAddress5(String value) {
      this.address5 = value;
    }

    @NonNull
    @Override
    public String toString() {
      // Only the first line and country are printed; address2 to address5 are left out.
      return "type: " + this.type + " gid: " + this.groupId
          + " address1:" + this.value
          + " country:" + this.country
          + " privacy: " + this.privacy;
    }
  }

  static class PhoneField extends ContactField {

    String phoneNumber;

    @Override
    public String getCategory() {
      return "Phone";
    }

    @Override
    public String getValue() {
      return phoneNumber;
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.phone;
    }

    @Override
    public void setValue(String value) {
      phoneNumber = value;
    }

    @NonNull
    @Override
    public String toString() {
      return "type: " + this.type + " gid: " + this.groupId
          + " number:" + this.phoneNumber
          + " privacy:" + this.privacy;
    }
  }

  static class EmailField extends ContactField {

    String email;

    @Override
    public String getCategory() {
      return "Email";
    }

    @Override
    public String getValue() {
      return email;
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.email;
    }

    @Override
    public void setValue(String value) {
      email = value;
    }

    @NonNull
    @Override
    public String toString() {
      return "type: " + this.type + " gid: " + this.groupId
          + " email:" + this.email
          + " privacy:" + this.privacy;
    }
  }

  static class PhotoField extends ContactField {


    String photoUrl;

    /**
     * Every photo field starts with type profile; the parser builds it from the photoUrl text
     * alone.
     */
    public PhotoField(String url) {
      this.type = "profile";
      photoUrl = url;
    }

    @Override
    public String getCategory() {
      return "photo";
    }

    @Override
    public String getValue() {
      return photoUrl;
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.photoUrl;
    }

    @Override
    public void setValue(String value) {
      photoUrl = value;
    }

    @NonNull
    @Override
    public String toString() {
      // Unlike the other kinds, the label includes the category and omits privacy.
      return "category: " + this.getCategory() + " type: " + this.type + " gid: " + this.groupId
          + " photoUrl: " + this.photoUrl;
    }
  }
}
