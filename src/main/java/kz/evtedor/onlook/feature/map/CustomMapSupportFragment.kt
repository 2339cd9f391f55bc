/*
 * Places the map's own view inside a TouchableWrapper, so touches pass through the wrapper first.
 * The fragment hosts the wrapper, yet getView returns the inner map view.
 */
package kz.evtedor.onlook.feature.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment

class CustomMapSupportFragment : SupportMapFragment() {

    var mOriginalContentView: View? = null
    var mTouchView: TouchableWrapper? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState)
        mTouchView = TouchableWrapper(activity!!).apply {
            addView(mOriginalContentView)
        }
        return mTouchView
    }

    override fun getView(): View? {
        return mOriginalContentView
    }

}
