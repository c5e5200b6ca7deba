/*
 * Builds a FavoriteContacts holding the exact list passed to setFavoriteContacts. If that setter
 * is never called, build() sets the list to null, replacing the empty list the new instance
 * started with.
 */
package com.galteria.data.object.user;

import java.util.List;

public class FavoriteContactsBuilder {
    private List<OlioContact> favoriteContacts;

    private FavoriteContactsBuilder() {
    }

    public static FavoriteContactsBuilder aFavoriteContacts() {
        return new FavoriteContactsBuilder();
    }

    public FavoriteContactsBuilder setFavoriteContacts(List<OlioContact> favoriteContacts) {
        this.favoriteContacts = favoriteContacts;
        return this;
    }

    public FavoriteContacts build() {
        FavoriteContacts contacts = new FavoriteContacts();
        contacts.setFavoriteContacts(favoriteContacts);
        return contacts;
    }
}
