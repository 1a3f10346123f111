/*
 * Carries a name, group id, hash and AttributeQuery as FragmentState2 fields.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import app.helpers.AttributeQuery;
import state.FragmentState2;

class ProfileSavedState extends FragmentState2 {
    String name;
    Long groupId;
    String hash;
    AttributeQuery contactStore;
}
