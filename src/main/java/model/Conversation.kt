package model

/** A conversation's row: its latest message (Message2). */
typealias Conversation = app.db.message.Message2
