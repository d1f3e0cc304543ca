/*
 * In-place ArrayList helpers: bulk append, predicate removal that compacts survivors forward in
 * their order and trims the tail, and last-element removal.
 */
package app.util

public fun <T> ArrayList<T>.addAllTo(elements: Iterable<T>) {
    if (elements is Collection) {
        addAll(elements)
    } else {
        for (element in elements) {
            add(element)
        }
    }
}

public fun <T> ArrayList<T>.removeAllMatching(predicate: (T) -> Boolean) {
    var writeIndex = 0

    for (readIndex in indices) {
        val currentElement = get(readIndex)
        if (!(predicate(currentElement))) {
            if (writeIndex != readIndex) {
                this[writeIndex] = currentElement
            }
            writeIndex++
        }
    }

    if (writeIndex < size) {
        // Removing from the end shifts no elements.
        for (i in lastIndex downTo writeIndex) {
            removeAt(i)
        }
    }
}

public fun <T> ArrayList<T>.removeLastItem(): T {
    // Throws NoSuchElementException when the list is empty.
    if (isEmpty()) throw NoSuchElementException("List is empty.")
    return removeAt(lastIndex)
}
