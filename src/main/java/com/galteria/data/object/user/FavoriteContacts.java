/*
 * Holds a user's favorite contacts as a list of OlioContact in a single record under TYPE_NAME.
 * get(ContentResolver) loads that record and ensures the list is non-null. A missing record yields
 * a new empty instance that is not saved, while a stored record with a null list is repaired with
 * an empty list and saved back. The getter and setter expose the list by reference, so edits
 * through getFavoriteContacts() change this object directly.
 */
package com.galteria.data.object.user;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FavoriteContacts extends SerializedUserRecordMessagePayload {

    public final static String TYPE_NAME = "favorite-contacts";

    private final static long serialVersionUID = 5866192567392666463L;

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new FavoriteContacts[size];
        }
    };

    /**
     * Starts empty, but null can still appear through setFavoriteContacts(null) or a stored
     * record, which is why get() checks for it.
     */
    private List<OlioContact> favoriteContacts = new ArrayList<OlioContact>();

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public List<OlioContact> getFavoriteContacts() {
        return favoriteContacts;
    }

    public void setFavoriteContacts(List<OlioContact> favoriteContacts) {
        this.favoriteContacts = favoriteContacts;
    }

    /**
     * Saving only in the repair branch means a first-time caller gets an empty list without a
     * stored record being created.
     */
    public static FavoriteContacts get(ContentResolver contentResolver) {
        FavoriteContacts contacts = (FavoriteContacts) SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
        if (contacts == null) {
            contacts = new FavoriteContacts();
            contacts.setFavoriteContacts(new ArrayList<OlioContact>());
        } else if (contacts.getFavoriteContacts() == null) {
            contacts.setFavoriteContacts(new ArrayList<OlioContact>());
            contacts.save(contentResolver);
        }
        return contacts;
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        // The default carries an explicit empty list, so it never starts with null contacts.
        FavoriteContacts contacts = new FavoriteContacts();
        contacts.setFavoriteContacts(new ArrayList<OlioContact>());
        return contacts;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            FavoriteContacts that = (FavoriteContacts) o;
            // List equality is order-sensitive, so the same contacts in a different order make the
            // objects unequal.
            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(favoriteContacts, that.favoriteContacts)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(favoriteContacts)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 5;
    }

    @Override
    public int getSourcePointsFlags() {
        return 2;
    }
}
