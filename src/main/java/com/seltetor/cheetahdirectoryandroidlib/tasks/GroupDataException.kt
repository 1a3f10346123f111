package com.seltetor.cheetahdirectoryandroidlib.tasks

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R

/**
 * The exception class holding group data error impacts.
 *
 *
 * GroupDataException()
 * Constructs an instance of this class.
 *
 *
 * GroupDataException(@Nullable final Exception exception)
 * Constructs an instance of this class.
 *
 * @param exception is an exception to store with this object
 */
class GroupDataException(exception: Exception? = null) : JSONDataException(exception) {
    /**
     * With errorCode -9 the text ends in "Error code: GCD-9", because the sign is kept in the
     * concatenation.
     */
    override val errorMessage: String
        get() = DCApplication.instance.getString(R.string.error_group_data) + "\nError code: GCD" + errorCode

    /**
     * Codes -9 to -12 are distinct across the four JSONDataException subclasses.
     */
    override val errorCode: Int
        get() = -9
}
