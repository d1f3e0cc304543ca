package app.recycle

import java.util.ArrayDeque

/** A small pool of objects to reuse; [queue] holds the free ones. */
class ListPool(val kind: Int) {
    val queue = ArrayDeque<Any?>()
}
