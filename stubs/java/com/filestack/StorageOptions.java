// Stand-in for filestack-java's StorageOptions (not served): the name and MIME type a file is
// stored under.
package com.filestack;

public class StorageOptions {
    private final String filename;
    private final String mimeType;

    private StorageOptions(Builder builder) {
        filename = builder.filename;
        mimeType = builder.mimeType;
    }

    /** A builder holding these options, to change some of them. */
    public Builder newBuilder() {
        return new Builder().filename(filename).mimeType(mimeType);
    }

    String getFilename() {
        return filename;
    }

    String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return "StorageOptions{filename=" + filename + ", mimeType=" + mimeType + "}";
    }

    public static class Builder {
        private String filename;
        private String mimeType;

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public StorageOptions build() {
            return new StorageOptions(this);
        }
    }
}
