/*
 * Bundles a time value with a latitude and longitude into one data-class value.
 */
package com.soltetix.messenger.lock

data class IntruderRecord(
    val time: Long,
    val lat: Double,
    val lng: Double
)
