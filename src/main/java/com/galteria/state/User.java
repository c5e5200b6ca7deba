/*
 * Holds a user's id, email and names as a MessagePayload that is parcelled, Java-serialized and
 * JSON-encoded through the base class. save stores the whole object's JSON under one key in the
 * preferences file OlioAuthToken also uses, and currentUser decodes it back, returning null when
 * nothing is stored. fromWebJson reads a web response whose user object sits under a "me" root
 * key. Equality and hashing look only at id and email, so users differing only in name are equal.
 */
package com.galteria.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.property.PropertyTypeResolver;
import com.galteria.util.ALog;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonTypeResolver(PropertyTypeResolver.class)
public class User extends MessagePayload implements Serializable, Parcelable, WebRequestable {
    private static final long serialVersionUID = -5818517927873627385L;
    /**
     * Reading the parcel is left to MessagePayload.unpackParcel; newArray allocates User slots.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new User[size];
        }
    };

// ------------------------------ FIELDS ------------------------------

    private static final String SHARED_PREFERENCES = "OLIO_SHARED_PREFERENCES";
    /**
     * Key for the user's full JSON, distinct from the token keys in the same file.
     */
    private static final String USER_JSON = "USER_JSON";


    /**
     * Overwrites any user stored before; apply writes to disk asynchronously.
     */
    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String userJson = this.jsonEncode();
        editor.putString(USER_JSON, userJson);
        editor.apply();
    }

    /**
     * Maps a missing key and an empty stored string both to null, so callers only test for null.
     */
    private static String getSharedPreferenceItem(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        String item = sharedPreferences.getString(key, "");
        if (item.equals("")) item = null;
        return item;
    }

    /**
     * Before any save the key is absent, the helper returns null, and so does this method without
     * calling jsonDecode; the cast assumes the stored JSON decodes to a User.
     */
    public static User currentUser(Context context) {
        String userJson = getSharedPreferenceItem(context, USER_JSON);
        if (userJson == null) return null;

        User user = (User) jsonDecode(userJson);
        return user;
    }

    @Override
    public String payload() {
        return this.jsonEncode();
    }

    @Override
    public MessagePayload fromWebJson(String webJson) {

        try {
            ObjectMapper baseMapper = Message.objectMapper();
            // With annotations off, the class-level JsonTypeInfo and JsonTypeResolver play no part
            // in this read.
            baseMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
            baseMapper.configure(MapperFeature.USE_ANNOTATIONS, false);
            // withRootName sets the wrapper name expected when unwrapping, in place of a name
            // derived from the class.
            ObjectReader reader = baseMapper.reader(User.class).withRootName("me");

            MessagePayload messageBody = (MessagePayload) reader.readValue(webJson);
            return messageBody;
        } catch (JsonParseException e) {
            ALog.e("Error decoding message JSON", e);
        } catch (JsonMappingException e) {
            ALog.e("Error decoding message JSON", e);
        } catch (IOException e) {
            ALog.e("Error decoding message JSON", e);
        }
        return null;
    }

    // ------------------------------ FIELDS ------------------------------

    protected String email;
    /**
     * Camel-case names here, unlike the snake_case fields of the other payloads.
     */
    protected String firstName;
    protected String lastName;
    protected String id;

    public User() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Only id and email count, matching hashCode; first and last name are ignored.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        final User rhs = (User) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(id, rhs.getId())
                .append(email, rhs.getEmail())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Covers the same two fields as equals, so equal users always hash alike.
        return new HashCodeBuilder(21, 77).
                append(id).
                append(email).
                toHashCode();
    }


}
