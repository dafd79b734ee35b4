package com.drarorix.ads

// Internal seam: receives beacon events together with their extra fields.
internal fun interface BeaconSink {
    /**
     * Values in extras may be null.
     */
    fun ingest(eventType: String, extras: Map<String, Any?>)
}
