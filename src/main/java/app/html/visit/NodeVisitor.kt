package app.html.visit

import app.html.nodes.Node

/** Visits each node of an HTML document on the way in (head) and out (tail). */
interface NodeVisitor {
    fun head(node: Node, depth: Int)
    fun tail(node: Node, depth: Int)
}
