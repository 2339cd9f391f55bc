/*
 * Maps a thrown error to a user-facing string resource. Network failures come first, then two
 * known app errors, then a generic message.
 */
package kz.evtedor.onlook.utils

import java.io.IOException
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.AppErrors

object ErrorMessageHandler {

    /**
     * The string resource that tells the user about e.
     */
    fun getErrorMessage(e: Throwable): Int = when (e) {
        is IOException -> R.string.no_internet_connection
        // These branches compare by equality, not by type, so only those same error values match.
        AppErrors.WrongNameError -> R.string.invalid_name
        AppErrors.EmptyPartyName -> R.string.name_can_not_be_empty
        else -> R.string.something_went_wrong
    }
}
