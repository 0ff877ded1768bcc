package nl.pelverex.sofiawallet

// Geeft het content-type van het item op deze index terug.
internal class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items, so index must be valid.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
