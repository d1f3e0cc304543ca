/*
 * Holds AirMsgComm.Msg, a mutable record with a type string that defaults to empty and optional
 * user, message and file fields.
 */
package com.soltetix.messenger.airmsg

class AirMsgComm {
    companion object {
        class Msg(var type: String = "") {
            var userId: String? = null
            var userName: String? = null
            var message: String? = null
            var mimeType: String? = null
            var filename: String? = null
            var length: Int? = null
        }
    }
}
