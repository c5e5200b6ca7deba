/*
 * Message payload carrying an ordered list of service categories, stored under the simple class
 * name as both type name and object id. getCurrentOrDefault reads the stored record through the
 * inherited get and falls back to three enabled defaults when that returns null. The defaults are
 * built via ServiceCategoryBuilder and ServicesCategoriesBuilder. The getter shields callers from
 * a null list, while equality and hashing use the raw field.
 */
package com.galteria.data.object.unit.ui.services;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SortedServiceCategories extends SerializedUserRecordMessagePayload {

    private static final long serialVersionUID = -68717929867001232L;
    /**
     * Evaluates to "SortedServiceCategories", so renaming the class changes the key under which
     * records are looked up.
     */
    public static final String TYPE_NAME = SortedServiceCategories.class.getSimpleName();
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        public MessagePayload[] newArray(int size) {
            return new SortedServiceCategories[size];
        }
    };
    ArrayList<ServiceCategory> sortedCatrgories;

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public List<ServiceCategory> getSortedCatrgories() {
        // Returns an immutable empty list when the field is null and otherwise the stored list
        // itself, so writes made through it alter this payload.
        return this.sortedCatrgories == null ? Collections.<ServiceCategory>emptyList() : this.sortedCatrgories;
    }

    public void setSortedCatrgories(ArrayList<ServiceCategory> categories) {
        this.sortedCatrgories = categories;
    }

    public static SortedServiceCategories getCurrentOrDefault(String unitId, ContentResolver contentResolver) {
        SortedServiceCategories settings = (SortedServiceCategories) get(TYPE_NAME, contentResolver);
        if (settings == null) {
            settings = fromDefaults(unitId);
        }
        return settings;
    }

    public static SortedServiceCategories fromDefaults(String unitId) {
        // The defaults are current_calls, navigation and music, in that order and all enabled,
        // with stream 0 from the builder default and version 0.
        return ServicesCategoriesBuilder.aServicesCategories().setVersionNumber(0).setCategories(Arrays.asList(new ServiceCategory[]{ServiceCategoryBuilder.aCategory().setCategoryId("current_calls").setEnabled(true).build(), ServiceCategoryBuilder.aCategory().setCategoryId("navigation").setEnabled(true).build(), ServiceCategoryBuilder.aCategory().setCategoryId("music").setEnabled(true).build()})).build();
    }

    public SortedServiceCategories getDefaultObject() {
        return fromDefaults(null);
    }

    public String getObjectId() {
        return TYPE_NAME;
    }

    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o != null) {
            if (getClass() != o.getClass()) {
                result = false;
            } else {
                SortedServiceCategories that = (SortedServiceCategories) o;
                // Compares the raw field, so a payload with a null list and one with an empty list
                // are not equal, even though both getters return an empty list.
                result = new EqualsBuilder().appendSuper(super.equals(o)).append(this.sortedCatrgories, that.sortedCatrgories).isEquals();
            }
        } else {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        return new HashCodeBuilder(23, 53).appendSuper(super.hashCode()).append(this.sortedCatrgories).toHashCode();
    }

    public int getEndPointsFlags() {
        return 5;
    }

    public int getSourcePointsFlags() {
        return 2;
    }
}
