package com.seltetor.cheetahdirectoryandroidlib.feed;

/**
 * Failure obtaining an application's signed hash. The error code follows CheetahException's
 * codes (-116: no connection).
 */
public class HashRequestException extends Exception {
    private final int errorCode;

    public HashRequestException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
