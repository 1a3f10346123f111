package com.seltetor.cheetahdirectoryandroidlib.utils;

/**
 * The server's maintenance status ({@code site/status}, read with Gson): whether the directory
 * is in maintenance and the message to show meanwhile.
 */
public class MaintenanceInfo {

    public boolean maintenance;
    public String message;

    public MaintenanceInfo() {
    }

    public MaintenanceInfo(boolean maintenance, String message) {
        this.maintenance = maintenance;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaintenanceInfo{maintenance=" + maintenance + ", message=" + message + "}";
    }
}
