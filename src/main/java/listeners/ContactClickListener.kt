package listeners

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact

/**
 * Told when a row of the contact listing is tapped.
 */
interface ContactClickListener {
    fun onContactSelected(contact: ComplexContact?)
}
