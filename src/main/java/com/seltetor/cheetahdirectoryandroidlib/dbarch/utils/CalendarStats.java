package com.seltetor.cheetahdirectoryandroidlib.dbarch.utils;

/**
 * One date section of a paged calendar list: its date, where it starts and how many rows it has.
 */
public class CalendarStats {
    public String main_date;
    public int position;
    public int rowcount;
    public int header_index;
}
