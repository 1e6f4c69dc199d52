// Stand-in for the Android recipient chips library (com.android.ex.chips), not the library itself: one recipient of a RecipientEditTextView.
package com.android.ex.chips;

import android.net.Uri;

/**
 * A recipient: where the invitation goes (an email address or a phone number) and the name shown
 * for it, with the photo the chip draws when one was given.
 */
public class RecipientEntry {

    private final String displayName;
    private final String destination;
    private final Uri photoThumbnailUri;
    private final byte[] photoBytes;

    RecipientEntry(String displayName, String destination, Uri photoThumbnailUri, byte[] photoBytes) {
        this.displayName = displayName;
        this.destination = destination;
        this.photoThumbnailUri = photoThumbnailUri;
        this.photoBytes = photoBytes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    Uri getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    byte[] getPhotoBytes() {
        return photoBytes;
    }
}
