package com.drarorix.ads.internal

/** Status code and body text of one HTTP exchange. */
data class HttpResult(val code: Int, val body: String)
