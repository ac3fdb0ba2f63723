/*
 * Forces one Typeface onto both the drawing paint and the measuring paint of a text range, so
 * widths and glyphs agree; the family string only goes to TypefaceSpan's constructor.
 */
package com.obvidor.nimbus.Util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * A TypefaceSpan that measures and draws its range with the given Typeface object instead of a
 * family name.
 */
class CustomTypefaceSpan(family: String, private val newType: Typeface) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        ds.typeface = newType
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = newType
    }
}
