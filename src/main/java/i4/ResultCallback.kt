package i4

/**
 * The result callback under the name the translation code imports: a plain one-argument function,
 * so that the flow's own steps ((Any?) -> Unit, e.g. TranslationCallback) pass for it (UiCallback kind 1).
 */
typealias ResultCallback = (Any?) -> Any?
