/*
 * Shows one onboarding page. The image view and the two text views are looked up once, when the
 * holder is created. Each bind then fills them from an OnboardingItem's resource ids, after the
 * base class's own bind step runs.
 */
package kz.evtedor.onlook.feature.onboarding.ui

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.feature.onboarding.model.OnboardingItem

class OnboardingViewHolder(
    @LayoutRes layoutId: Int,
    parent: ViewGroup,
    listener: (OnboardingItem) -> Unit
) : BaseViewHolder<OnboardingItem>(layoutId, parent, listener) {

    private val pictureImageView = itemView.findViewById<ImageView>(R.id.onboardingImageView)
    private val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
    private val bodyTextView = itemView.findViewById<TextView>(R.id.bodyTextView)

    override fun onBind(item: OnboardingItem) {
        super.onBind(item)
        pictureImageView.setImageResource(item.Image)
        // setText with an Int treats it as a string resource id, so Title and Body must be
        // R.string ids, not plain numbers.
        titleTextView.setText(item.Title)
        bodyTextView.setText(item.Body)
    }
}
