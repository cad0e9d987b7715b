package app.device

import android.util.Log

object LogUtils {
    /**
     * Formats the first count args into format and logs the text under tag.
     */
    fun log(args: Array<Any>, count: Int, format: String, how: String, tag: String) {
        Log.i(tag, String.format(format, *args.copyOf(count)))
    }
}
