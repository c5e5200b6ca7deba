/*
 * Fluent builder that forwards each setter to one WebAction it owns and returns that same instance
 * from build. Because the action is shared, headers added after build still appear on the returned
 * action. Calling addHeader twice with the same name stores two entries.
 */
package com.galteria.communication.actions;

public class WebActionBuilder extends ActionBuilder<WebActionBuilder> {
    private WebAction mWebAction = new WebAction();

    public WebActionBuilder setUrl(String url) {
        getAction().setUrl(url);
        return this;
    }

    public WebActionBuilder addHeader(String header, String value) {
        getAction().addHeader(header, value);
        return this;
    }

    public WebActionBuilder setHttpVerb(WebAction.HttpVerb verb) {
        getAction().setHttpVerb(verb);
        return this;
    }

    public WebActionBuilder setPayload(String payload) {
        getAction().setPayload(payload);
        return this;
    }

    public WebAction build() {
        return mWebAction;
    }

    @Override
    protected WebActionBuilder getThis() {
        return this;
    }

    @Override
    protected WebAction getAction() {
        return mWebAction;
    }
}
