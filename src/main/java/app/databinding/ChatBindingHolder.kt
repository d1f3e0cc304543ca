package app.databinding

/** The chat menu panel binding (databinding.ChatBindingHolder), under the name the hubs import. */
typealias ChatBindingHolder = databinding.ChatBindingHolder
