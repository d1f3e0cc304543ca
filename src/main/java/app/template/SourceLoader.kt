package app.template

import java.io.IOException
import java.io.Reader

/** Finds template sources by path and reads them. */
interface SourceLoader {
    @Throws(IOException::class)
    fun findResource(path: String): Any?

    @Throws(IOException::class)
    fun openReader(fetcher: Any?, encoder: String): Reader

    fun getLastModified(fetcher: Any?): Long

    @Throws(IOException::class)
    fun closeResource(fetcher: Any?)
}
