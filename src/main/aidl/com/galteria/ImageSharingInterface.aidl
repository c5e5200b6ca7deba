package com.galteria;

import android.content.Intent;

/**
 * Bound interface of ImageSharingService: the service's process id, and look images shared as
 * FileProvider URIs inside a result Intent.
 */
interface ImageSharingInterface {
    int getPid();

    Intent getImagesIntent(in List<String> imageIdentifiers);

    Intent getImagesUri(String lookName, String modeName, in List<String> imageIdentifiers);
}
