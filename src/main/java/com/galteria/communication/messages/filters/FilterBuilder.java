/*
 * Fluent wrapper that creates one Filter up front, forwards each add or set call to it and returns
 * itself so calls can be chained.
 */
package com.galteria.communication.messages.filters;

public class FilterBuilder{

    Filter mFilter = new Filter();

    public FilterBuilder() {

    }

    public FilterBuilder addSelectClause(Filter.SelectField field, Filter.FilterOperation operation, String filterArg) {
        mFilter.addSelectClause(field, operation, filterArg);
        return getThis();
    }

    public FilterBuilder addUpdateClause(Filter.UpdateField field, String updateArg) {
        mFilter.addUpdateClause(field, updateArg);
        return getThis();
    }

    public FilterBuilder setIdentifier(final String aIdentifier) {
        mFilter.setIdentifier(aIdentifier);
        return getThis();
    }

    /**
     * Returns the same instance on every call, so calls made after build still change a filter
     * that was already handed out.
     */
    public Filter build() {
        return mFilter;
    }

    protected FilterBuilder getThis() {
        return this;
    }

    protected Filter getNotification(){
        return mFilter;
    }

}
