/*
 * Holds a group list and one selected group as fragment state.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import java.util.List;

import state.FragmentState2;

class SelectedGroupState extends FragmentState2 {
    List<Group> groups;
    Group group;
}
