/*
 * SingleCallBackWrapper adapts an RxJava Single of ResponseWrapper: successes reach onResult
 * unless the code is 40001, and non-zero codes are also logged to analytics. Failures always log
 * an analytics event. Unless hideErrorDialog is set, the subclass onError then runs and an error
 * dialog follows 500 ms later, worded for no connection on IOException.
 */
package kz.evtedor.onlook.network

import android.os.Handler
import android.os.Looper

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import java.io.IOException

import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.DialogUtils

abstract class SingleCallBackWrapper<T>(var hideErrorDialog: Boolean = false) : SingleObserver<ResponseWrapper<T>> {

  abstract fun onResult(response: ResponseWrapper<T>)
  abstract fun onError()

  override fun onSubscribe(d: Disposable) {

  }

  override fun onSuccess(t: ResponseWrapper<T>) {
    if (t.code == 0) {
      onResult(t)
    } else if (t.code == 40001) {
      // responses with this code are ignored
    } else {
      // Subclasses receive error codes through onResult too, so they must check the code
      // themselves.
      onResult(t)
      AnalyticsUtils.sendAmplitudeEventByObject("type", t.code.toString(), "description", t.message, Constants.Events.ERROR)
    }
  }

  override fun onError(e: Throwable) {
    AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ERROR_PRODUCTS_NOT_LOADED)
    if (hideErrorDialog) {
      return
    }
    onError()

    if (e is IOException) {
      val handler = Handler(Looper.getMainLooper())
      handler.postDelayed({
        DialogUtils.displayError(App.applicationContext(), R.string.no_internet_connection)
      }, 500)
    } else {
      Handler().postDelayed({
        DialogUtils.displayError(App.applicationContext(), R.string.something_went_wrong)
      }, 500)

    }
  }

}
