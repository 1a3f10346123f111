package com.seltetor.cheetahdirectoryandroidlib.directory;

/**
 * Failure reading the local directory data.
 */
public class DCDirectoryException extends Exception {

    public DCDirectoryException(String message) {
        super(message);
    }
}
