/*
 * Lists what an activity offers to helpers: registering result responders, checking product
 * consumability, a public key, a small icon id, and file-name-to-Uri lookup.
 */
package com.galdazo.imagepicker;

import android.net.Uri;

public interface MainActivityUtility {
    public abstract void addResponder(ActivityResultResponder responder);

    public abstract void removeResponder(ActivityResultResponder responder);

    public abstract boolean isConsumable(String product_id);

    public abstract String getPublicKey();

    public abstract int getSmallIcon();

    public Uri getUriFromFileName(String fileName);
}
