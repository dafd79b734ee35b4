/*
 * Holds the SDK version as a compile-time constant string.
 */
package com.drarorix.ads

object DrarorixSdk { const val VERSION = "0.1.0" }
