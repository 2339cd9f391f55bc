/*
 * Shows the page named by the "browserLink" argument in a WebView with JavaScript enabled. The
 * back control is handed to the view model. A progress layout stays visible until a page finishes
 * loading, then it is hidden.
 */
package kz.evtedor.onlook.feature.browser.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.fragment_browser.view.*

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment

import org.koin.androidx.viewmodel.ext.android.getViewModel

class BrowserFragment : BaseFragment() {
    override var layout: Int = R.layout.fragment_browser
    private val viewModel by lazy { getViewModel<BrowserViewModel>() }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().backTextView.setOnClickListener { viewModel.navigateToBack() }
        requireView().wv_browse.settings.javaScriptEnabled = true
        requireView().wv_browse.webViewClient = WebViewClient()
        requireView().wv_browse.loadUrl(arguments?.getString("browserLink"))
        // This client replaces the one set before loadUrl. Page callbacks arrive after this method
        // returns, so this client receives them.
        requireView().wv_browse.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The outer fragment's view is null-checked because it may be gone by the time the
                // callback runs.
                this@BrowserFragment.view?.ll_progress?.visibility = View.GONE
            }
        }

    }
}
