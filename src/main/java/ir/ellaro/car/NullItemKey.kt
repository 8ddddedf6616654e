/*
 * A key function that ignores its item and always returns null.
 */
package ir.ellaro.car

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
