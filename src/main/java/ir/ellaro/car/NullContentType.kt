package ir.ellaro.car

// Default contentType: every item gets the same (null) content type.
internal object NullContentType : (Any?) -> Any? { override fun invoke(index: Any?): Any? = null }
