package i2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import net.dorvodor.mcs.R

/**
 * Stand-in for an obfuscated third-party quick-action popup, replaced by a small working
 * stand-in written from its callers (MainActivity positions and shows the PopupWindow b itself).
 * It lists one entry (icon and title) per added item; a click on an entry calls p and dismisses
 * the popup. The orientation is not used: entries are always listed vertically.
 */
class e_2(context: Context, orientation: Int) {
    companion object {
        /** Popup and arrow background colour. */
        var w: Int = 0
        /** Default entry text colour. */
        var x: Int = 0
    }

    interface b_2 {
        fun a(item: i2.a_2)
    }

    /** Animation choices; the entry with ordinal 4 (AUTO) means "by position". */
    enum class a_2 {
        GROW_FROM_LEFT, GROW_FROM_CENTER, GROW_FROM_RIGHT, NONE, AUTO;

        fun a(onTop: Boolean): Int = when (this) {
            NONE -> 0
            AUTO -> -1
            else -> if (onTop) android.R.style.Animation_InputMethod else android.R.style.Animation_Dialog
        }
    }

    val d: Context? = context
    val m: Context = context
    val h: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val i: View = LayoutInflater.from(context).inflate(R.layout.quick_action_popup, null)
    val c: View? = i
    val b: PopupWindow = PopupWindow(context)
    val o: View = i.findViewById(R.id.quick_action_scroller)
    val j: ImageView = i.findViewById(R.id.arrow_up)
    val k: ImageView = i.findViewById(R.id.arrow_down)
    private val tracks: LinearLayout = i.findViewById(R.id.quick_action_tracks)
    var t: Int = 0
    var r: e_2.a_2 = e_2.a_2.AUTO
    var p: b_2? = null

    /** Entry text colour; setting it recolours the entries already added. */
    var v: Int = x
        set(value) {
            field = value
            for (n in 0 until tracks.childCount) {
                tracks.getChildAt(n).findViewById<TextView>(R.id.quick_action_title).setTextColor(value)
            }
        }

    init {
        j.setColorFilter(w)
        k.setColorFilter(w)
        o.setBackgroundColor(w)
    }

    fun a(item: i2.a_2) {
        val entry = LayoutInflater.from(m).inflate(R.layout.quick_action_item, tracks, false)
        entry.findViewById<ImageView>(R.id.quick_action_icon).setImageResource(item.icon)
        val title = entry.findViewById<TextView>(R.id.quick_action_title)
        title.text = item.a
        title.setTextColor(v)
        entry.setOnClickListener {
            p?.a(item)
            b.dismiss()
        }
        tracks.addView(entry)
    }

    fun b(colour: Int) {
        o.setBackgroundColor(colour)
    }
}
