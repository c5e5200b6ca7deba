/*
 * Describes an HTTP request as an Action: a verb, a URL, an optional payload, and ordered lists of
 * headers and query parameters. Headers are appended one at a time with addHeader or replaced
 * together with setHeaders. The lists are handed out and stored by reference, not copied. CREATOR
 * rebuilds instances from a Parcel through unpackParcel. Equality and hashing cover the URL,
 * headers, verb, payload and base Action state, while query parameters take no part in either.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebAction extends Action implements Serializable, Parcelable {

    private static final long serialVersionUID = 32L;

    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly without going through the setters.
     */
    HttpVerb mHttpVerb;
    String mUrl;
    String mPayload;
    /**
     * Starts empty, so addHeader works on a new instance. After setHeaders(null), addHeader throws
     * NullPointerException.
     */
    List<WebHeader> mHeaders = new LinkedList<WebHeader>();
    List<WebQueryParameter> mParameters = new LinkedList<>();

    public void addHeader(String name, String value) {
        mHeaders.add(new WebHeader(name, value));
    }

    public List<WebQueryParameter> getParameters() {
        return mParameters;
    }

    public void setParameters(List<WebQueryParameter> parameters) {
        mParameters = parameters;
    }

    public String getPayload() {
        return mPayload;
    }

    public void setPayload(String payload) {
        mPayload = payload;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public List<WebHeader> getHeaders() {
        return mHeaders;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up in
     * this action.
     */
    public void setHeaders(List<WebHeader> headers) {
        this.mHeaders = headers;
    }

    public HttpVerb getHttpVerb() {
        return mHttpVerb;
    }

    public void setHttpVerb(HttpVerb httpVerb) {
        mHttpVerb = httpVerb;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof WebAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }

        WebAction rhs = (WebAction) obj;
        // Header lists are compared with List.equals, element by element and in order, so the same
        // headers added in a different order make two actions unequal.
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mUrl, rhs.getUrl())
                .append(this.mHeaders, rhs.getHeaders())
                .append(this.mHttpVerb, rhs.getHttpVerb())
                .append(this.mPayload, rhs.getPayload())
                .append(this.mHeaders, rhs.getHeaders())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Both seeds are odd, as HashCodeBuilder requires.
        return new HashCodeBuilder(99, 73)
                .appendSuper(super.hashCode())
                .append(this.mUrl)
                .append(this.mHeaders)
                .append(this.mHttpVerb)
                .append(this.mPayload)
                .append(this.mHeaders)
                .toHashCode();
    }

    public enum HttpVerb {
        GET,
        POST,
        PUT,
        DELETE,
        DOWNLOAD,
        LOGIN,
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            return new WebAction[size];
        }
    };
}
