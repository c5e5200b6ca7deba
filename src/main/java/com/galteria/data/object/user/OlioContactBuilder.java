/*
 * Fluent builder for OlioContact that collects names, a photo URI, priority, the group flag, email
 * addresses and phone numbers. Addresses and numbers go into TreeSets created on first add, so
 * duplicates collapse and entries sort in natural String order. build() copies each set into a new
 * ArrayList, so later builder changes do not reach the built contact. but() copies every value
 * into a fresh builder.
 */
package com.galteria.data.object.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

public class OlioContactBuilder {
  private String name;
  /**
   * Null until the first add or build(), so getEmailAddresses() can return null before then.
   */
  private TreeSet<String> emailAddresses;
  private TreeSet<String> phoneNumbers;
  private int priority;
  private boolean isGroup;
  private String firstName;
  private String lastName;
  private String photoUri;

  private OlioContactBuilder() {
  }

  public static OlioContactBuilder anOlioContact() {
    return new OlioContactBuilder();
  }

  public OlioContactBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public OlioContactBuilder setPhotoUri(String photoUri) {
    this.photoUri = photoUri;
    return this;
  }

  public OlioContactBuilder addEmailAddresses(Collection<String> emailAddresses) {
    // A null collection is ignored, but a null element inside it throws NullPointerException,
    // because the TreeSet sorts by natural order.
    if (emailAddresses != null)
      getEmailAddressesCreateIfNull().addAll(emailAddresses);
    return this;
  }

  public OlioContactBuilder addEmailAddresses(String... emailAddresses) {
    if (emailAddresses != null)
      Collections.addAll(getEmailAddressesCreateIfNull(), emailAddresses);
    return this;
  }

  /**
   * Returns the live set, or null, so changes made through it alter what build() copies.
   */
  public Collection<String> getEmailAddresses() {
    return emailAddresses;
  }

  public OlioContactBuilder addPhoneNumbers(Collection<String> phoneNumbers) {
    if (phoneNumbers != null)
      getPhoneNumbersCreateIfNull().addAll(phoneNumbers);
    return this;
  }

  public OlioContactBuilder addPhoneNumbers(String... phoneNumbers) {
    if (phoneNumbers != null)
      Collections.addAll(getPhoneNumbersCreateIfNull(), phoneNumbers);
    return this;
  }

  public Collection<String> getPhoneNumbers() {
    return phoneNumbers;
  }

  public OlioContactBuilder setIsGroup(boolean isGroup) {
    this.isGroup = isGroup;
    return this;
  }

  public OlioContactBuilder setFirstName(String firstName) {
    this.firstName = firstName;
    return this;
  }
  public OlioContactBuilder setLastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  /**
   * The sets are passed element by element into new sets created by the copy, so the two builders
   * never share a set.
   */
  public OlioContactBuilder but() {
    return anOlioContact().setName(name).addEmailAddresses(emailAddresses).addPhoneNumbers(phoneNumbers).setPhotoUri(photoUri).setPriority(priority).setIsGroup(isGroup).setFirstName(firstName).setLastName(lastName);
  }

  public OlioContact build() {
    OlioContact olioContact = new OlioContact();
    olioContact.setName(name);
    olioContact.setPhotoUri(photoUri);
    // Calling build() creates empty sets when none exist, so the getters return empty sets
    // afterwards. Example: adding "b@x", "a@x", "a@x" yields the list ["a@x", "b@x"].
    olioContact.setEmailAddresses(new ArrayList<>(getEmailAddressesCreateIfNull()));
    olioContact.setPhoneNumbers(new ArrayList<String>(getPhoneNumbersCreateIfNull()));
    olioContact.setPriority(priority);
    olioContact.setIsGroup(isGroup);
    olioContact.setFirstName(firstName);
    olioContact.setLastName(lastName);
    return olioContact;
  }

  private TreeSet<String> getEmailAddressesCreateIfNull() {
    if (emailAddresses == null)
      emailAddresses = new TreeSet<>();
    return emailAddresses;
  }

  private TreeSet<String> getPhoneNumbersCreateIfNull() {
    if (phoneNumbers == null)
      phoneNumbers = new TreeSet<>();
    return phoneNumbers;
  }

  public OlioContactBuilder setPriority(int priority) {
    this.priority = priority;
    return this;
  }
}
