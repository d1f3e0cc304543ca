package app.chats

/** The lock keypad screen's binding (bindings.ChatsBinding), under the name the calculator screen imports. */
typealias ChatsBinding = bindings.ChatsBinding
