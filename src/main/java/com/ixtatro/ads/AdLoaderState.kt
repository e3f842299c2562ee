package com.ixtatro.ads

/**
 * Throttles the loads of one ad placement: after a load attempt the next one waits the given
 * seconds, one more such wait for each failed attempt in a row.
 */
class AdLoaderState(private val seconds: Int) {
    /** When the last load attempt started, in ms. */
    @JvmField
    var lastLoadTime: Long = 0

    /** Failed loads since the last success. */
    @JvmField
    var retryCount: Int = 0

    /**
     * lastLoadTime 0 is a timeout at once. With seconds 5 and two failures in a row, the next load
     * waits 15 s.
     */
    fun isTimeout(): Boolean =
        System.currentTimeMillis() - lastLoadTime >= seconds * 1000L * (retryCount + 1)
}
