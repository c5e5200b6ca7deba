package com.galteria.olios.model.strategies;

import android.net.Uri;

import java.util.Arrays;

/**
 * Shared checks for strategies that select rows only through the URI. They reject a 'selection' or
 * 'selectionArgs' they cannot honour rather than silently ignoring it.
 */
public class CacheStrategyUtils {

    /**
     * Check if the provided parameters are NULL. If any of them is not null
     * then throw {@link IllegalArgumentException}
     *
     * @param uri           URI to be added on the exception message.
     * @param selection     Selection parameter.
     * @param selectionArgs Selection Arguments parameter.
     * @param className     ClassName to be added on the exception message.
     * @throws IllegalArgumentException
     */
    public static void assertNullParameters(Uri uri, String selection, String[] selectionArgs, String className) {
        // 'selection' is checked first, so when both are set the message names only 'selection'.
        if (selection != null) {
            String errorMessage = String.format("%s doesn't support 'selection' parameter. Value received: '%s' for uri: %s", className, selection, uri);
            throw new IllegalArgumentException(errorMessage);
        }
        if (selectionArgs != null) {
            String errorMessage = String.format("%s doesn't support 'selectionArgs' parameter. Value received: '%s' for uri: %s", className, Arrays.toString(selectionArgs), uri);
            throw new IllegalArgumentException(errorMessage);
        }
    }

}
