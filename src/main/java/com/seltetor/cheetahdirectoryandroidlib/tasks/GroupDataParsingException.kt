package com.seltetor.cheetahdirectoryandroidlib.tasks

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R

/**
 * The exception class holding parsing error impacts.
 *
 *
 * GroupDataParsingException()
 * Constructs an instance of this class.
 *
 *
 * GroupDataParsingException(@Nullable final Exception exception)
 * Constructs an instance of this class.
 *
 * @param exception is an exception to store with this object
 */
class GroupDataParsingException(exception: Exception? = null) : JSONDataException(exception) {
    /**
     * This yields "...GCP-10" followed by a line holding the stored exception's text, or "null"
     * when none was given.
     */
    override val errorMessage: String
        get() = DCApplication.instance.getString(R.string.error_group_data) + "\nError code: GCP" + errorCode + "\n" + getException()

    override val errorCode: Int
        get() = -10
}
