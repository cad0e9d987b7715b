/*
 * Stateless singleton whose toString returns the text kotlin.Unit.
 */
package util

object Unit {
    override fun toString() = "kotlin.Unit"
}
