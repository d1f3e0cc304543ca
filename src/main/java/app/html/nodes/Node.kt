package app.html.nodes

import java.io.IOException

/** A node of an HTML document that writes its opening and closing markup. */
abstract class Node {
    abstract fun nodeName(): String

    @Throws(IOException::class)
    abstract fun appendHead(accum: StringBuilder, depth: Int, out: OutputSettings)

    @Throws(IOException::class)
    abstract fun appendTail(accum: StringBuilder, depth: Int, out: OutputSettings)
}
