/*
 * Holds a chosen RApplication with its display label and list position, defaulting to position 0.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import state.FragmentState2

class ApplicationSelection() : FragmentState2() {
    var application: RApplication?=null
    var label: String?=null
    var position: Int=0
}
