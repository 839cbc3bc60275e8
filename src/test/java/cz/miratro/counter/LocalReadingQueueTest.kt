/*
 * Checks the queue's contract. take(2) returns the two oldest readings in the order they were
 * added, with every field as given. Taking does not remove them, an empty id list removes nothing,
 * and removing the taken ids leaves only the third reading.
 */
package cz.miratro.counter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalReadingQueueTest {
    @Test
    fun queuesReadingsOldestFirstUntilRemoved() {
        LocalReadingQueue(RuntimeEnvironment.getApplication()).use { queue ->
            queue.add("water", 100, 1.5, 90, 1)
            queue.add("gas", 200, 2.5, 80, 2)
            queue.add("power", 300, 3.5, 70, 3)
            val taken = queue.take(2)
            assertEquals(listOf(LocalReadingQueue.Item(taken[0].id, "water", 100, 1.5, 90, 1), LocalReadingQueue.Item(taken[1].id, "gas", 200, 2.5, 80, 2)), taken)
            // An empty id list must be a no-op, neither an error nor a full clear.
            queue.remove(emptyList())
            assertEquals(3L, queue.count())
            queue.remove(taken.map { it.id })
            assertEquals(listOf("power"), queue.take().map { it.meterId })
            assertEquals(1L, queue.count())
        }
    }
}
