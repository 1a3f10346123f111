package com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces;

/**
 * An entry of the contacts filter: its id as text and its label.
 */
public interface IFilterItem {
    String getFilterId();

    String getName();
}
