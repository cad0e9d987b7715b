package app.callbacks

import y1.d_2

/**
 * Empty singleton implementation
 */
object NullCallback: d_2.b_2<Any> {}
