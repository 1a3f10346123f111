/*
 * Plain package-private fields for a fragment's state object (extending FragmentState2): a contact
 * with its attribute items, the groups it belongs to and all groups, an open dialog, a photo, a
 * loaded flag and list helpers.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;

import app.helpers.DialogController;
import app.helpers.ListHolder;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Contact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import attributes.AttributeContainer;
import state.FragmentState2;

import java.util.List;

class GroupContactsState extends FragmentState2 {

    Contact contact;
    List<AttributeContainer> contactItems;
    List<Group> memberGroups;
    List<Group> allGroups;
    AlertDialog dialog;
    Bitmap photo;
    boolean loaded;
    /* Tools */
    ListHolder imageLoader;
    /**
     * Boxed, so null can stand apart from every real position value.
     */
    Integer position;

    DialogController details;

}
