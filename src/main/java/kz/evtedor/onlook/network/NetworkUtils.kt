package kz.evtedor.onlook.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * False for a null context as well as without an active, connected network.
     */
    fun isConnected(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
