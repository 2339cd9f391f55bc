/*
 * Shows one color swatch. It fills the circle from the color string and dims it when that string
 * is a value in the map of taken colors. It shows the chosen marker only for the selected color
 * and passes the clicked string to the listener. Each call to onBind looks up both views again.
 */
package kz.evtedor.onlook.feature.colors.ui

import android.graphics.Color
import android.view.View
import android.widget.ImageView

import kz.evtedor.onlook.R

import kz.evtedor.onlook.common.ui.CustomCircleView

class ColorsViewHolder() {


    private lateinit var view: View

    private lateinit var listener: (String) -> Unit
    private lateinit var colorsMap: HashMap<String, String>
    private lateinit var selectedColor: String

    /**
     * The empty primary constructor leaves every lateinit field unset, so onBind works only on
     * instances built through this constructor.
     */
    constructor(
        view: View,
        listener: (String) -> Unit,
        colorsMap: HashMap<String, String>,
        selectedColor: String
    ) : this() {
        this.view = view
        this.listener = listener
        this.colorsMap = colorsMap
        this.selectedColor = selectedColor
    }



    fun onBind(item: String){

        val circleView = view.findViewById<CustomCircleView>(R.id.customCircleView)
        val chosenImageView = view.findViewById<ImageView>(R.id.chosenImageView)




        // Color.parseColor throws IllegalArgumentException on strings it cannot parse, so item
        // must be a form it accepts, such as #RRGGBB.
        circleView.fillColor = Color.parseColor(item)

        // Colors already taken by other parties are dimmed
        if(colorsMap.containsValue(item)){

            circleView.alpha = 0.1f

        }else{

            circleView.alpha = 1f
        }

        if(selectedColor.equals(item)){

            chosenImageView.visibility = View.VISIBLE

        }else{

            chosenImageView.visibility = View.GONE

        }

        circleView.setOnClickListener {

            listener.invoke(item)

        }




    }


}
