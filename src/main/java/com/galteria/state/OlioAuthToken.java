/*
 * Carries an access token, expiry, refresh token and scope, and persists them in a private
 * SharedPreferences file that User also writes to. save stores only the non-null fields, so a null
 * leaves any value stored earlier in place. currentAuthToken reads back only the access token, so
 * expiry, refresh token and scope come back null.
 */
package com.galteria.state;

import android.content.Context;
import android.content.SharedPreferences;

public class OlioAuthToken {


    /**
     * Same file name as in User, so both classes share one preferences file under different keys.
     */
    private static final String SHARED_PREFERENCES = "OLIO_SHARED_PREFERENCES";

    private static final String AUTH_TOKEN = "AUTH_TOKEN";
    private static final String AUTH_TOKEN_EXPIRATION = "AUTH_TOKEN_EXPIRATION";
    private static final String AUTH_TOKEN_REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String AUTH_TOKEN_SCOPE = "SCOPE";



    private String accessToken;
    private Long expiresIn;
    private String refreshToken;
    private String scope;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a read
     * straight after sees the new values but a process death right after can lose them.
     */
    public void save(Context context){
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Skipping nulls instead of calling remove means a field set to null keeps its old stored
        // value.
        if(getAccessToken() != null)editor.putString(AUTH_TOKEN, getAccessToken());
        if(getExpiresIn() != null)editor.putLong(AUTH_TOKEN_EXPIRATION, getExpiresIn());
        if(getRefreshToken() != null)editor.putString(AUTH_TOKEN_REFRESH_TOKEN, getRefreshToken());
        if(getScope() != null)editor.putString(AUTH_TOKEN_SCOPE, getScope());
        editor.apply();
    }

    /**
     * Returns a new object on each call, never null; its access token is null when nothing was
     * stored under the key.
     */
    public static OlioAuthToken currentAuthToken(Context context){
        SharedPreferences sharedPreferences= context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        OlioAuthToken authToken = new OlioAuthToken();
        String token = sharedPreferences.getString(AUTH_TOKEN, null);
        authToken.setAccessToken(token);
        return authToken;
    }
}
