package com.seltetor.cheetahdirectoryandroidlib.dbarch.columnsubset;

/**
 * How many check-in admin applications a group has, and how many check-in items they hold.
 */
public class AdminAppNumTuple {
    public int appNum;
    public int itemsNum;
}
