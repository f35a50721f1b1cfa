/*
 * Content-type function that ignores its argument and always returns null.
 */
package pk.edu.evdaria.portal.ui

internal object AttendanceNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
