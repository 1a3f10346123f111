package com.seltetor.cheetahdirectoryandroidlib.tasks

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R

/**
 * The exception class holding parsing error impacts.
 *
 *
 * UserDataParsingException()
 * Constructs an instance of this class.
 *
 *
 * UserDataParsingException(@Nullable final Exception exception)
 * Constructs an instance of this class.
 *
 * @param exception is an exception to store with this object
 */
class UserDataParsingException(exception: Exception? = null) : JSONDataException(exception) {
    /**
     * This yields "...UCP-12". Unlike GroupDataParsingException, the stored exception is not
     * appended.
     */
    override val errorMessage: String
        get() = DCApplication.instance.getString(R.string.error_user_data) + "\nError code: UCP" + errorCode

    /**
     * Codes -9 to -12 are distinct across the four JSONDataException subclasses.
     */
    override val errorCode: Int
        get() = -12
}
