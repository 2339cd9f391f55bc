/*
 * Resource pairs a Status with an optional result, message and exception; the factories leave
 * message and exception null except in error.
 */
package kz.evtedor.onlook.network

data class Resource<out T>(val status: Status, val result: T?, val message: String?, val exception: Exception? = null) {

    companion object {

        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null, null)
        }

        fun <T> error(msg: String?, data: T?, exception: Exception?): Resource<T> {
            return Resource(Status.ERROR, data, msg, exception)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null, null)
        }
    }
}
