package app.views

/** The view-binding lookup (ViewLookup.findChildViewById), under the name the lock screens call. */
typealias ViewUtils = ViewLookup
