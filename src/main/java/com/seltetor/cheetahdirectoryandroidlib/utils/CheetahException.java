package com.seltetor.cheetahdirectoryandroidlib.utils;

/**
 * Failure talking to the directory server. The error code is negative: -116 no connection,
 * -115 no input stream, -117 maintenance, -118..-121 server errors; -6 when no code is given.
 */
public class CheetahException extends Exception {
    private final int errorCode;

    public CheetahException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CheetahException(String message) {
        this(-6, message);
    }

    public CheetahException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = -6;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
