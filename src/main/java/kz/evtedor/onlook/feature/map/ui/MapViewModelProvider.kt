/*
 * Wraps Koin's getViewModel as a no-argument function. Code that expects only a () -> ViewModel
 * gets the MapViewModel bound to the given ViewModelStoreOwner, resolved with the optional
 * qualifier and parameters.
 */
package kz.evtedor.onlook.feature.map.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class MapViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ViewModel {

    override fun invoke(): ViewModel {
        return owner.getViewModel(qualifier, clazz = MapViewModel::class, parameters = parameters)
    }
}
