/*
 * A private singleton HostnameVerifier whose verify returns true for any hostname and session.
 */
package kz.evtedor.onlook.network

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

private object AllowAllHostnameVerifier : HostnameVerifier {
    override fun verify(s: String?, sslSession: SSLSession?) = true
}
