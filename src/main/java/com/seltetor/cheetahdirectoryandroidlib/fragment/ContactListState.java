/*
 * Holds the package-private fields a contact list screen keeps in its FragmentState2 wrapper.
 * These are attribute containers, the contact, an analytics action, positions and a page index,
 * dialog references, per-row checked flags, a filter string, and flags for pending or restored
 * changes.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import androidx.appcompat.app.AlertDialog;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;

import app.core.AnalyticsAction;
import app.helpers.DialogController;
import attributes.AttributeContainer;
import state.FragmentState2;

import java.util.List;

class ContactListState extends FragmentState2 {

    List<AttributeContainer> attributes;
    ComplexContact contact;
    AnalyticsAction action;
    int index;
    AlertDialog alertDialog;
    boolean isReady;
    boolean hasChanges;
    int pageIndex = 0;
    DialogController dialogController;
    boolean[] checkedStates = null;
    String filter = "";
    String pendingSelection;
    boolean restoredChecked;
    boolean pendingFavoriteChange;
    int selectedViewId;

}
