/*
 * Holds the color choice for a party that is being edited or created, and reports it through
 * LiveData. One of the two onViewCreated overloads must run first. It loads the map of party id to
 * color from Preferences, drops the party's own color from it, sets the edit or create mode and
 * posts Data. colorSelected then posts Toast for a color still in the map. Otherwise it writes the
 * color into the party and replaces the screen with the edit or create screen.
 */
package kz.evtedor.onlook.feature.colors.ui

import android.annotation.TargetApi
import android.os.Build

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens

class ColorsViewModel(
    val preferences: Preferences
) : BaseViewModel() {

    /**
     * Keys are party ids and values are color strings. Any value counts as taken.
     */
    var chosenColors = HashMap<String, String>()

    private var mutableState: MutableLiveData<ColorState> = MutableLiveData()
    private var isEditFragment: Boolean = false
    private var party: Party? = null
    private var createParty: CreateParty? = null

    fun getUiState(): LiveData<ColorState> = mutableState


    @TargetApi(Build.VERSION_CODES.N)
    fun onViewCreated(party: Party){

        this.party = party
        isEditFragment = true

        chosenColors = preferences.getChosenColors()


        val color = party.color
        val id = party.id

        // The party's own color should not count as taken
        if(chosenColors.containsValue(color)){

            // Removal is by id, so the color stays taken if another id holds the same color.
            chosenColors.remove(id)
        }

        mutableState.postValue(ColorState.Data(chosenColors, color))

    }

    fun onViewCreated(party: CreateParty){

        createParty = party
        isEditFragment = false

        chosenColors = preferences.getChosenColors()


        if(chosenColors.containsValue(party.color)){

            // A new party has no id in the map, so every entry with its color is removed. For
            // example, two entries holding that color are both dropped.
            val it = chosenColors.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                if (entry.value.equals(party.color)) {
                    it.remove()

                }
            }

        }

        mutableState.postValue(ColorState.Data(chosenColors, party.color))

    }

    fun colorSelected(selectedColor: String){


        if(chosenColors.containsValue(selectedColor)){

            mutableState.postValue(ColorState.Toast)

        }else{

            if (isEditFragment) {

                // Editing stores the color under the party id, replacing its old entry, and saves
                // the map. Creating leaves Preferences unchanged.
                chosenColors[party!!.id] = selectedColor
                party?.color = selectedColor

                preferences.setChosenColors(chosenColors)


                val bundle = bundleOf("party_settings_item" to party)
                router.exit()
                router.replaceScreen(Screens.EditParty(bundle))

            } else {

                createParty?.color = selectedColor
                val bundle = bundleOf("CREATE_PARTY" to createParty)
                router.exit()
                router.replaceScreen(Screens.CreateParty(bundle))

            }

        }

    }





    /**
     * This class posts only Data and Toast.
     */
    sealed class ColorState{

        class Data(val chosenColors: HashMap<String, String>, val selectedColor: String) : ColorState()

        class Error(val e: Throwable) : ColorState()

        object Loading : ColorState()

        object Back : ColorState()

        object Toast : ColorState()

    }
}
