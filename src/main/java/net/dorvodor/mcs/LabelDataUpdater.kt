package net.dorvodor.mcs

import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Both refs must hold non-null Strings, or the cast throws.
 */
internal class LabelDataUpdater
(private val owner: MainActivity,
 private val labels: Ref.ObjectRef<*>,
 private val data: Ref.ObjectRef<*>
) : Runnable {
    public override fun run() {
        owner.findViewById<EditText>(R.id.lbLabels).setText((labels.element as String))
        owner.findViewById<EditText>(R.id.lbData).setText((data.element as String))
    }
}
