/*
 * Value holder for a contact (display and split names, email and phone lists, a priority, a group
 * flag and a photo URI), filled in through setters and compared field by field.
 */
package com.galteria.data.object.user;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A contact kept in FavoriteContacts. Built through OlioContactBuilder, which hands over sorted
 * address and number lists.
 */
public class OlioContact implements Serializable {

    /**
     * Keep this fixed, or previously serialized contacts will no longer deserialize.
     */
    private static final long serialVersionUID = -3207564985031347214L;

    private String name;
    /**
     * The list setters keep the caller's list itself, not a copy, and the getters return that same
     * list, so editing it later also changes this contact, its equality and its hash.
     */
    private List<String> emailAddresses;
    private List<String> phoneNumbers;
    /**
     * Stored as given with no range check; it is 0 until set.
     */
    private int priority;
    private boolean isGroup;
    private String firstName;
    private String lastName;
    /**
     * Kept as a plain string; nothing here parses or checks it.
     */
    private String photoUri;

    public OlioContact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(List<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Named like setIsGroup, so JSON reads and writes the same "isGroup" key.
     */
    public boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Lists are compared element by element in order, so the same numbers in another order make
     * two contacts unequal; a null list equals only another null list.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            OlioContact that = (OlioContact) o;
            result = new EqualsBuilder()
                    .append(priority, that.priority)
                    .append(isGroup, that.isGroup)
                    .append(name, that.name)
                    .append(emailAddresses, that.emailAddresses)
                    .append(phoneNumbers, that.phoneNumbers)
                    .append(firstName, that.firstName)
                    .append(lastName, that.lastName)
                    .append(photoUri, that.photoUri)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, list contents included, so equal
        // contacts always hash the same.
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(emailAddresses)
                .append(phoneNumbers)
                .append(priority)
                .append(isGroup)
                .append(firstName)
                .append(lastName)
                .append(photoUri)
                .toHashCode();
    }
}
