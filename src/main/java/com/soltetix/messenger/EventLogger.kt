package com.soltetix.messenger

/** Analytics events: AppUtils.logEvent and its relatives. */
typealias EventLogger = AppUtils
