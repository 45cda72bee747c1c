/*
 * Clips a view to a rounded rectangle covering its full bounds, with corner radius iconRadiusPx in
 * pixels.
 */
package com.lorradex.platformer

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineProvider(private val iconRadiusPx: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, iconRadiusPx)
    }
}
