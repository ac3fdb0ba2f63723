/*
 * Turns a list of DeptData into spinner rows that show each entry's name. The closed spinner view
 * and every drop-down row both go through getCustomView, which inflates a new spinner_items row on
 * each call and ignores convertView. Row 0 gets a different text colour from all later rows. The
 * inflater used for rows is obtained in init from the activity's layout inflater service.
 */
package com.obvidor.nimbus.Register

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvidor.nimbus.R
import com.obvidor.nimbus.Register.Model.DeptData
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.Global
import java.util.Locale

class SpinnerAdapter(private val activity: Activity, textViewResourceId: Int, private val data: List<DeptData>, var res: Resources) :
        ArrayAdapter<DeptData>(activity, textViewResourceId, data) {
    /**
     * Scratch holder for the name of the row being built; it keeps the last row's name between
     * calls.
     */
    internal var tempValues: String? = null
    internal var locale: Locale? = null
    internal var pref_values: SharedPreferences? = null
    internal var pref_locale: SharedPreferences? = null
    internal var typeNormal: Typeface? = null
    internal var typeItalic: Typeface? = null
    internal var typeSemibold: Typeface? = null
    internal var typeRegular: Typeface? = null
    internal var typeEnglishFont: Typeface? = null
    internal var inflater: LayoutInflater
    var strFont: String? = null
    internal var pref_domain: SharedPreferences? = null
    internal var font: Typeface? = null
    var strTextColor: String? = null
    internal var globalClass: Global

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    // This funtion called for each row ( Called data.size() times )
    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
        /********** Inflate spinner_items.xml file for each row  */
        val row = inflater.inflate(R.layout.spinner_items, parent, false)
        tempValues = null
        // Indexing data directly throws IndexOutOfBoundsException if position is outside the list.
        tempValues = data[position].name

        val spinName = row.findViewById<TextView>(R.id.txtSort)
        val rellayout = row.findViewById<RelativeLayout>(R.id.relSpinBg)

        spinName.text = tempValues
        // The typeface comes from the shared AppController instance, not from the font fields
        // declared above.
        spinName.typeface = AppController.instance.normalFont


        // The first entry is shown in the hint colour
        if (position == 0) {
            spinName.setTextColor(activity.resources.getColor(R.color.tertiary_color))
        } else {
            spinName.setTextColor(activity.resources.getColor(R.color.title_text_color))
        }


        return row
    }

    init {
        // getSystemService hands back a generic service object, so the cast is needed; a failed
        // cast would throw during construction.
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        globalClass = Global(activity)
    }
}
