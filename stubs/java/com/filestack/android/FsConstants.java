// Stand-in for filestack-android's FsConstants (not served): the picker's intent extras.
package com.filestack.android;

public class FsConstants {
    /** String[] of accepted MIME types, e.g. {"image/*"}; the first is asked for. */
    public static final String EXTRA_MIME_TYPES = "mimeTypes";
    /** The result: an ArrayList of Selection. */
    public static final String EXTRA_SELECTION_LIST = "selectionList";
}
