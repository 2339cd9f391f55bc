/*
 * Adapts a list of OnboardingItem into pages, each shown by an OnboardingViewHolder inflated from
 * item_onboarding.
 */
package kz.evtedor.onlook.feature.onboarding.model

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.feature.onboarding.ui.OnboardingViewHolder

class OnboardingAdapter : BaseAdapter<OnboardingItem>() {
    /**
     * Every view type gets the same holder, and the listener lambda is empty, so calls to it have
     * no effect.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<OnboardingItem> =
        OnboardingViewHolder(R.layout.item_onboarding, parent) { }
}
