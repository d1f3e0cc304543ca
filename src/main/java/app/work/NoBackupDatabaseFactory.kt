/*
 * Builds the database open helper from a configuration, requiring a database name and passing both
 * true flags to NoBackupOpenHelper.
 */
package app.work

import android.content.Context
import F0.OpenHelper
import F0.OpenHelperConfiguration
import F0.OpenHelperFactory
import G0.NoBackupOpenHelper

internal class NoBackupDatabaseFactory(private val context: Context) : OpenHelperFactory {
    override fun create(configuration: OpenHelperConfiguration): OpenHelper {
        val callback = configuration.callback
        val name = configuration.name
        // Both a null name and an empty name reach the exception below.
        if (name != null && name.isNotEmpty()) {
            return NoBackupOpenHelper(this.context, name, callback, true, true)
        }
        throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
    }
}
