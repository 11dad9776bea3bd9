/*
 * An event that keeps one listener under each key, so a subscriber can remove exactly its own.
 */
package id.agate.account.sdk.event

class BaseEvent<T> : Iterable<T> {

    private val listeners = LinkedHashMap<String, T>()

    fun sub(listener: T, key: String) {
        listeners[key] = listener
    }

    fun unsub(key: String) {
        listeners.remove(key)
    }

    /**
     * Walks a copy, so a listener may subscribe or unsubscribe while the event is raised.
     */
    override fun iterator(): Iterator<T> = listeners.values.toList().iterator()
}
