/*
 * Models a device unit (id, product, user, current look and firmware) as a record payload stored
 * and fetched through SerializedUnitRecordMessagePayload under the type name "Unit". get looks a
 * record up by unit id through a ContentResolver and, when none exists, returns a new Unit whose
 * unit id and id are both the requested value, instead of null. getUnitId prefers the inherited
 * unitId and falls back to id, so either field can identify the unit. UnitBuilder assembles
 * instances and UnitLoader calls get from a loader.
 */
package com.galteria.state;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.property.PropertyTypeResolver;
import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonTypeResolver(PropertyTypeResolver.class)
public class Unit extends SerializedUnitRecordMessagePayload {
    private static final long serialVersionUID = 25L;

// ------------------------------ FIELDS ------------------------------

    public static final String TYPE_NAME = Unit.class.getSimpleName();

    /**
     * Reading the parcel is left to MessagePayload.unpackParcel; newArray allocates Unit slots.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new Unit[size];
        }
    };
    /**
     * Look, Product, User and Firmware are nested whole, so their equals and hashCode feed into
     * Unit's.
     */
    protected Look current_look;
    protected String id;
    protected Product product;
    protected User user;
    protected Firmware firmware;

// --------------------- GETTER / SETTER METHODS ---------------------

    public Unit() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Every Unit returns the type name here, so the object id alone never tells two Units apart.
     */
    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    /**
     * When unitId is null, as after UnitBuilder.build, which sets only id, the id is reported;
     * once unitId is set, id no longer matters here.
     */
    @Override
    public String getUnitId() {
        return unitId == null ? id : unitId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Look getCurrent_look() {
        return current_look;
    }

    public void setCurrent_look(Look current_look) {
        this.current_look = current_look;
    }

    public Firmware getFirmware() {
        return firmware;
    }

    public void setFirmware(Firmware f) {
        firmware = f;
    }

    /**
     * The cast assumes the record stored under TYPE_NAME decodes to a Unit. The fallback Unit is
     * only returned, not stored, so repeated calls for a missing id each build a new one.
     */
    public static Unit get(ContentResolver contentResolver, String unitId) {
        Unit unit = (Unit) SerializedUnitRecordMessagePayload.get(TYPE_NAME, unitId, contentResolver);

        if (unit == null) {
            unit = new Unit();
            unit.setUnitId(unitId);
            unit.setId(unitId);
        } else {
            ALog.d("Unit.get()\n%s", unit.toString());
        }

        return unit;
    }

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    /**
     * Unlike the fallback in get, this takes its unit id from CurrentDevice and leaves id null, so
     * getUnitId resolves through unitId.
     */
    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        ALog.w("Creating a default Unit");
        Unit unit = new Unit();
        unit.setUnitId(CurrentDevice.unitId());
        return unit;
    }

    /**
     * Reports false for every Unit, even though a version number is still carried and printed by
     * toString.
     */
    @Override
    public boolean hasVersionNumberControl() {
        return false;
    }

    @Override
    public String toString() {
        return "Unit{" +
                "current_look=" + current_look +
                ", id='" + id + '\'' +
                ", product=" + product +
                ", user=" + user +
                ", firmware=" + firmware +
                ", version_number=" + getVersionNumber() +
                '}';
    }

    /**
     * Compares base-class state and all five own fields, requiring the exact runtime class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Unit unit = (Unit) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(id, unit.id)
                .append(product, unit.product)
                .append(user, unit.user)
                .append(current_look, unit.current_look)
                .append(firmware, unit.firmware)
                .isEquals();
    }

    /**
     * 17 and 37 match HashCodeBuilder's defaults; the base-class hash goes in first, in step with
     * equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(id)
                .append(product)
                .append(user)
                .append(current_look)
                .append(firmware)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 3;
    }

    @Override
    public int getSourcePointsFlags() {
        return 6;
    }
}
