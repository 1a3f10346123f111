package com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces;

/**
 * A person shown as the poster of an item: a directory contact or a recruit.
 */
public interface IContact {
    String getFirstName();

    String getMiddleName();

    String getLastName();

    String getTitle();

    String getPhotoUrl();

    String getFullName();
}
