package model

/** A stored message (app.db.message.Message2), under the name some screens import. */
typealias Message = app.db.message.Message2
