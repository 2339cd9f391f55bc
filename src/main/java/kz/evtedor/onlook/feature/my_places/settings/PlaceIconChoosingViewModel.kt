/*
 * Closes the icon picker and opens place settings again, built from the edited place bundle.
 */
package kz.evtedor.onlook.feature.my_places.settings

import android.os.Bundle
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens

class PlaceIconChoosingViewModel : BaseViewModel()  {

    fun navigateToPlaceSettings(bundle: Bundle) {
        router.exit()
        router.replaceScreen(Screens.PlaceSettings(bundle))
    }
}
