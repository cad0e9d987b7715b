package y1

/**
 * Stand-in for obfuscated outside code: only the empty callback type that
 * app.callbacks.NullCallback implements.
 */
class d_2 {
    interface b_2<T>
}
