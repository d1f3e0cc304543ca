package views

/** The view-binding lookup findChild(id, view) under the name the AirMsg screen calls. */
typealias ViewFinder = ViewLookup
