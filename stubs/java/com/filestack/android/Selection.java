// Stand-in for filestack-android's Selection (not served): a file chosen in the picker (FsActivity):
// its source ("device" for a content URI, "camera" for a file path), location, size, name and type.
package com.filestack.android;

import android.net.Uri;

import java.io.Serializable;

public class Selection implements Serializable {
    private final String provider;
    private final String path;
    private final String uri;
    private final int size;
    private final String name;
    private final String mimeType;

    public Selection(String provider, String path, Uri uri, int size, String name, String mimeType) {
        this.provider = provider;
        this.path = path;
        this.uri = uri == null ? null : uri.toString();
        this.size = size;
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getProvider() {
        return provider;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return "Selection{provider=" + provider + ", path=" + path + ", uri=" + uri + ", size=" + size
                + ", name=" + name + ", mimeType=" + mimeType + "}";
    }
}
