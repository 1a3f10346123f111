package com.seltetor.cheetahdirectoryandroidlib.tasks

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R

/**
 * The exception class holding user data error impacts.
 *
 *
 * UserDataException()
 * Constructs an instance of this class.
 *
 *
 * UserDataException(@Nullable final Exception exception)
 * Constructs an instance of this class.
 *
 * @param exception is an exception to store with this object
 */
class UserDataException(exception: Exception? = null) : JSONDataException(exception) {
    /**
     * With errorCode -11 the text ends in "Error code: UCD-11".
     */
    override val errorMessage: String
        get() = DCApplication.instance.getString(R.string.error_user_data) + "\nError code: UCD" + errorCode

    /**
     * Codes -9 to -12 are distinct across the four JSONDataException subclasses.
     */
    override val errorCode: Int
        get() = -11
}
