/*
 * An IOException whose constructors format the message from a file pair with an optional target, a
 * message plus status code and cause, an index overflow, or plain text.
 */
package app.core

import java.io.File
import java.io.IOException

class StorageException : IOException {
    constructor(source: File, target: File?, message: String) :
            super("${source}${target?.let { " -> $it" } ?: ""}: $message")

    constructor(message: String?, statusCode: Int, cause: IOException?) :
            super("$message, status code: $statusCode", cause)

    constructor(e: IndexOutOfBoundsException) :
            super("CodedOutputStream was writing to a flat byte array and ran out of space.", e)

    constructor(message: String?) : super(message)
}
