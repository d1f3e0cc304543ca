package app.secretchat

/** A pending delete of a secret chat message: its chat and when it is due. */
class DeleteEntry {
    var chatId = 0L
    var deleteAt = 0L
}
