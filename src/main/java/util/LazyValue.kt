/*
 * Lazy holder for reads from several threads: the first read of value runs the initializer under a
 * lock on the instance, stores the result and drops the initializer; later reads return the result
 * without locking. The second check inside the lock keeps racing threads from running the
 * initializer twice.
 */
package util

import java.io.Serializable

internal class LazyValue<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    /**
     * Volatile so a thread that skips the lock still sees the stored result.
     */
    @Volatile
    private var _value: Any? = Uninitialized_Value
    private var initializer: (() -> T)? = initializer
    private val _lock = this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== Uninitialized_Value) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(_lock) {
                val _v2 = _value
                if (_v2 !== Uninitialized_Value) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If this throws, _value stays unset and the initializer is kept, so the next
                    // read tries again.
                    val typedValue = initializer!!()

                    _value = typedValue
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== Uninitialized_Value

    override fun toString(): String = if (_value !== Uninitialized_Value) value.toString() else "Lazy value not initialized yet."
}

/**
 * Marks a LazyValue whose initializer has not run yet.
 */
internal object Uninitialized_Value
