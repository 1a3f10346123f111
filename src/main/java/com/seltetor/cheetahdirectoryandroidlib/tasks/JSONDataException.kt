package com.seltetor.cheetahdirectoryandroidlib.tasks

/**
 * The exception class holding parsing error impacts.
 *
 * JSONDataException(@Nullable final Exception exception)
 * Constructs an instance of this class.
 *
 * @param exception is a exception holding parsing error impacts
 */
abstract class JSONDataException(private val exception: Exception? = null) : Exception() {
    /**
     * Gets an exception object.
     *
     * @return a exception holding parsing error impacts.
     */
    fun getException(): Exception? {
        // The stored exception is not passed to Exception(), so getCause() and stack traces do not
        // include it.
        return exception
    }

    /**
     * Gets error message.
     *
     * @return error message.
     */
    abstract val errorMessage: String?

    /**
     * Gets error code.
     *
     * @return error code.
     */
    abstract val errorCode: Int
}
