/*
 * Unchecked cast of a List to List<T>; anything else, null included, returns empty.
 */
package io.bradetra.test.utils

class ListUtility {
    companion object {
        fun <T> parseList(any: Any?): List<T> {
            if (any is List<*>) {
                return any as List<T>
            }
            return ArrayList()
        }
    }
}
