package com.soltetix.messenger

/** A callback without argument run after a menu item's own action. */
typealias ActionCallback = () -> Any?
