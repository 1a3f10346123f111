package com.seltetor.cheetahdirectoryandroidlib.dbarch.utils;

/**
 * One letter section of the contact list: its letter, where it starts and how many rows it has.
 */
public class ContactsStats {
    public String letter;
    public int position;
    public int rowcount;
}
