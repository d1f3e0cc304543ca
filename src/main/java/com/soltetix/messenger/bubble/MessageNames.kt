package com.soltetix.messenger.bubble

import app.db.message.Message2

/** The message's row id, under the name the chat head logs it by. */
internal val Message2.messageId: Long get() = id
