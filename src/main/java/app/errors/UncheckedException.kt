package app.errors

import java.io.IOException

/** Carries an IOException out of a method that declares no checked exceptions. */
class UncheckedException(cause: IOException, val kind: Int) : RuntimeException(cause)
