/*
 * Value record of one meter's settings. nextDueMs is its only mutable field and starts at 0, and
 * equality and copy() include it.
 */
package cz.miratro.counter

data class MeterRoi(
    val id: String,
    val name: String,
    val kind: String,
    val unit: String,
    val decimals: Int,
    val interval: Long,
    val useLight: Boolean,
    val shape: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val cx: Double,
    val cy: Double,
    val r: Double,
    val alertEnabled: Boolean,
    val continuousMinutes: Int,
    val minDelta: Double?,
    var nextDueMs: Long = 0
)
