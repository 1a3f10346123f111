// Stand-in for filestack-java's FileLink (not served): a stored file, known by its handle.
package com.filestack;

public class FileLink {
    private final String handle;
    private final String url;

    FileLink(String handle, String url) {
        this.handle = handle;
        this.url = url;
    }

    public String getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "FileLink{handle=" + handle + ", url=" + url + "}";
    }
}
