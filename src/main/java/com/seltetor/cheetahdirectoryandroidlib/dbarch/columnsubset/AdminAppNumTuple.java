package com.seltetor.cheetahdirectoryandroidlib.dbarch.columnsubset;

/**
 * How many check-in admin applications a group has, and how many of its check-in items the user administers.
 */
public class AdminAppNumTuple {
    public int appNum;
    public int itemsNum;
}
