package app.databinding

/** The chat input bar binding (views.InputBinding), under the name the hubs import. */
typealias InputBinding = views.InputBinding
