/*
 * Holds four lists of strings, for overview and detail titles and texts, each with a getter and a
 * setter. Setters store the caller's list reference as given, so later changes to that list show
 * through the getter. Each getter returns null until its setter is called.
 */
package com.galteria.detector;

import java.util.List;

public class FieldPreference {
    private List<String> mOverviewTitlePreference;
    private List<String> mDetailTitlePreference;
    private List<String> mOverviewTextPreference;
    private List<String> mDetailTextPreference;

    public List<String> getOverviewTitlePreference() {
        return mOverviewTitlePreference;
    }

    public void setOverviewTitlePreference(List<String> mOverviewTitlePreference) {
        this.mOverviewTitlePreference = mOverviewTitlePreference;
    }

    public List<String> getDetailTitlePreference() {
        return mDetailTitlePreference;
    }

    public void setDetailTitlePreference(List<String> mDetailTitlePreference) {
        this.mDetailTitlePreference = mDetailTitlePreference;
    }

    public List<String> getOverviewTextPreference() {
        return mOverviewTextPreference;
    }

    public void setOverviewTextPreference(List<String> mOverviewTextPreference) {
        this.mOverviewTextPreference = mOverviewTextPreference;
    }

    public List<String> getDetailTextPreference() {
        return mDetailTextPreference;
    }

    public void setDetailTextPreference(List<String> mDetailTextPreference) {
        this.mDetailTextPreference = mDetailTextPreference;
    }
}
