package com.drarorix.ads

/**
 * Single-method callback that receives one debug line per event.
 */
fun interface DrarorixDebugListener { fun onEvent(line: String) }
