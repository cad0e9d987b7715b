/*
 * Runnable that writes the given labels and data strings into the activity's two text fields; it
 * touches views, so it belongs on the UI thread.
 */
package net.dorvodor.mcs

import android.app.Activity
import android.widget.EditText

internal class LabelDataUpdater
(private val owner: Activity,
 private val labels: String,
 private val data: String
) : Runnable {
    override fun run() {
        owner.findViewById<EditText>(R.id.lbLabels).setText(labels)
        owner.findViewById<EditText>(R.id.lbData).setText(data)
    }
}
