package app.html.nodes

/** How HTML nodes are written out. */
class OutputSettings {
    var prettyPrint = true
    var indentAmount = 1
}
