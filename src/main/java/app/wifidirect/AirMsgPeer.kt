/*
 * Parses a "token;label" string, splitting only at the first semicolon, so "abc;Phone;2" gives
 * token "abc" and label "Phone;2"; null input or input without a semicolon leaves both null.
 */
package app.wifidirect

import java.io.Serializable

class AirMsgPeer(data: String?) : Serializable {
    val token: String?
    val label: String?

    init {
        val tokens = if (data != null) data.split(";", limit = 2) else null
        token = if (tokens?.size == 2) tokens?.get(0) else null
        label = if (tokens?.size == 2) tokens?.get(1) else null
    }

    constructor(name: String?, address: String?) : this("$name;$address")

    override fun equals(other: Any?): Boolean = (other as? AirMsgPeer)?.token == token

    override fun hashCode(): Int = token?.hashCode() ?: 13

    override fun toString(): String = "$token;$label"
}
