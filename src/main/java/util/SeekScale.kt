package util

import kotlin.math.pow

/**
 * Maps values from min to max onto slider fractions 0 to 1 over a curved scale.
 */
object SeekScale {
    fun fromFraction(fraction: Float, min: Float, max: Float, exponent: Float): Float =
        min + (max - min) * fraction.pow(exponent)

    fun toFraction(value: Float, min: Float, max: Float, exponent: Float): Float =
        ((value - min) / (max - min)).pow(1f / exponent)
}
