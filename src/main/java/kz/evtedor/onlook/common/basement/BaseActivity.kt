/*
 * Subclasses supply layout, and onCreate sets it as the content view right after the superclass
 * setup.
 */
package kz.evtedor.onlook.common.basement

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    abstract var layout: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
    }
}
