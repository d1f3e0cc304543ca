package com.soltetix.messenger

import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.PduParser

/** Reads the PDU of a WAP push. */
object WapParser {
    /** The PDU itself, once it is known to parse; throws when it is missing or is no MMS PDU. */
    @JvmStatic
    fun getFromPdu(app: App, data: ByteArray?): ByteArray {
        if (data == null || PduParser(data, true).parse() == null) throw MmsException("Invalid PUSH data")
        return data
    }
}
