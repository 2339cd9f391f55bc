/*
 * Wraps a Material Snackbar that is set up through a nested fluent Builder. The Builder stores
 * message, colors, duration, icon and padding, and build() makes the Snackbar on the given view,
 * or on the activity's content view when the view is null. build() then styles the bar, lets the
 * text run to ten lines and makes a tap on the text dismiss the bar. The text view exists only
 * after build(), so setOnClickListener has an effect only when called after it.
 */
package kz.evtedor.onlook.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.snackbar.Snackbar
import kz.evtedor.onlook.R

/**
 * Holder returned by Builder.build(); show() displays the Snackbar that was already styled.
 */
class CustomSnackBar(private val snackbar: Snackbar) {

    fun show() {
        snackbar.show()
    }

    /**
     * When v is null, context must be an Activity, because init casts it to reach the window's
     * content view.
     */
    class Builder(context: Context, v: View?) {
        private var snackTextView: TextView? = null
        private var snackMessage = "Hi there !"
        private var snackTextColorId = Color.WHITE
        private var drawablePadding = 4
        private var snackBackgroundColor = Color.RED
        /**
         * The default indefinite duration keeps the bar up until it is dismissed, for example by
         * tapping its text.
         */
        private var snackDuration = Snackbar.LENGTH_INDEFINITE
        private var snackbar: Snackbar? = null
        @DrawableRes
        private var snackDrawable = R.drawable.ic_close_white_24dp

        private val snackContext = context.applicationContext
        private val view: View

        /**
         * This Snackbar has empty text and is never shown; build() replaces it, so dismiss()
         * before build() finds nothing showing.
         */
        init {
            if (v == null) {
                this.view = (context as Activity).window.decorView.findViewById(android.R.id.content)
                snackbar = Snackbar.make(view, "", snackDuration)
            } else {
                this.view = v
                snackbar = Snackbar.make(view, "", snackDuration)
            }
        }

        fun duration(duration: Int): Builder {
            snackDuration = duration
            return this
        }

        fun setCompoundDrawable(@DrawableRes drawableId: Int): Builder {
            snackDrawable = drawableId
            return this
        }

        fun setCompoundDrawablePadding(padding: Int): Builder {
            drawablePadding = padding
            return this
        }

        fun setTextColor(colorId: Int): Builder {
            snackTextColorId = colorId
            return this
        }

        fun setBackgroundColor(colorId: Int): Builder {
            snackBackgroundColor = colorId
            return this
        }

        fun message(displayingMessage: CharSequence): Builder {
            snackMessage = displayingMessage.toString()
            return this
        }

        fun dismiss() {
            if (snackbar != null) {
                if (snackbar!!.isShown) snackbar!!.dismiss()
            }
        }

        /**
         * snackTextView stays null until build() runs; after build(), this replaces the
         * tap-to-dismiss listener.
         */
        fun setOnClickListener(onClickListener: View.OnClickListener): Builder {
            snackTextView?.setOnClickListener(onClickListener)
            return this
        }

        fun build(): CustomSnackBar {
            snackbar = Snackbar.make(view, snackMessage, snackDuration)
            val snackView = snackbar!!.view
            snackView.setBackgroundColor(snackBackgroundColor)
            snackTextView = snackView.findViewById(R.id.snackbar_text)
            snackTextView!!.let { snackTextView ->
                snackTextView.maxLines = 10
                snackTextView.compoundDrawablePadding = drawablePadding
                snackTextView.setTextColor(snackTextColorId)
                // Zero means no icon; any other id is drawn at the end (right) of the text at its
                // intrinsic size.
                if (snackDrawable != 0)
                    snackTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, snackDrawable, 0)
                // Dismisses through Builder.dismiss(), which acts only while the bar is shown.
                snackTextView.setOnClickListener {
                    this@Builder.dismiss()
                }
            }
            return CustomSnackBar(snackbar!!)
        }
    }
}
