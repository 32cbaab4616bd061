package alpha.sticker.pixel

import java.util.concurrent.locks.ReentrantLock

/**
 * The community popup's pages: each item keeps the id it was added with, so a pager can tell
 * whether a page still exists. Readers and writers may hold the lock across several calls.
 */
class SyncedIndexedStore {
    private val lock = ReentrantLock()
    private val ids = ArrayList<Long>()
    private val items = HashMap<Long, Any>()
    private var nextId = 0L

    fun lock() = lock.lock()

    fun unlock() = lock.unlock()

    fun add(item: Any) = withLock {
        val id = nextId++
        ids.add(id)
        items[id] = item
    }

    fun getAt(position: Int): Any? = withLock { ids.getOrNull(position)?.let { items[it] } }

    fun getById(id: Long): Any = withLock { items[id]!! }

    fun findIdFor(position: Int): Long = withLock { ids[position] }

    fun containsId(id: Long): Boolean = withLock { items.containsKey(id) }

    fun indexOf(item: Any?): Int = withLock { ids.indexOfFirst { items[it] == item } }

    fun size(): Int = withLock { ids.size }

    private fun <T> withLock(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
