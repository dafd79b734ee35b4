package com.drarorix.ads.internal

import com.drarorix.ads.Consent
import com.drarorix.ads.Drarorix
import java.net.URLEncoder
import java.util.UUID

/**
 * Builds the Drarorix endpoint URLs.
 *
 * The base URL, app identity and visitor id are read from [Drarorix]; everything
 * else is passed in by the caller. Query-parameter values are URL-encoded
 * individually before concatenation.
 *
 * The serve, conversion, click and VAST URLs carry the identity parameters from
 * [identityQuery]; the serve URL also forwards stored consent when available.
 */
internal object UrlBuilder {

  /**
   * URLEncoder does form encoding, so a space becomes "+". If encoding throws, the raw value is
   * appended unchanged.
   */
  private fun enc(value: String): String = try {
    URLEncoder.encode(value, "UTF-8")
  } catch (_: Throwable) {
    value
  }

  /** A short, opaque cache-buster token. */
  private fun cacheBuster(): String =
    UUID.randomUUID().toString().replace("-", "").take(12)

  /**
   * The per-install identity query suffix — `app_bundle`, `app_name`,
   * `app_version`, `sdk_version`, `visitor_id` — beginning with `&` so it
   * concatenates onto any existing query string. Derived from
   * [Drarorix.identity] and [Drarorix.ids].
   */
  fun identityQuery(): String {
    val id = Drarorix.identity
    return "&app_bundle=${enc(id.appBundle)}" +
      "&app_name=${enc(id.appName)}" +
      "&app_version=${enc(id.appVersion)}" +
      "&sdk_version=${enc(id.sdkVersion)}" +
      "&visitor_id=${enc(Drarorix.ids.visitorId)}"
  }

  /**
   * `/serve` — builds the ad-serving URL with the requested zone, an optional
   * `content_url` context parameter, and a cache-buster so repeated requests
   * never hit the HTTP cache.
   */
  fun serveUrl(zoneId: Long, contentUrl: String?): String {
    val sb = StringBuilder(Drarorix.config.baseUrl)
      .append("/serve?zone_id=").append(zoneId)
      .append("&cb=").append(enc(cacheBuster()))
    // This suffix starts with "&", so it may only follow a query that already has "?" and one
    // parameter, here zone_id.
    sb.append(identityQuery())
    if (!contentUrl.isNullOrEmpty()) {
      sb.append("&content_url=").append(enc(contentUrl))
    }
    // GDPR consent propagation is best-effort: if reading consent fails, nothing is forwarded.
    val consent = try {
      Consent.read(Drarorix.appContext)
    } catch (_: Throwable) {
      null
    }
    // The gdpr parameter is added only when consent was read and gdprApplies is non-null.
    // gdpr_consent is added separately, only for a non-empty tcString.
    consent?.gdprApplies?.let { sb.append("&gdpr=").append(it) }
    val tcString = consent?.tcString
    if (!tcString.isNullOrEmpty()) {
      sb.append("&gdpr_consent=").append(enc(tcString))
    }
    return sb.toString()
  }

  /** `/vast/<token>` — the VAST XML endpoint for an opaque session token. */
  fun vastUrl(token: String): String =
    "${Drarorix.config.baseUrl}/vast/${enc(token)}?${identityQuery().removePrefix("&")}"

  /** `/ingest` — the ingest endpoint. */
  fun ingestUrl(): String = "${Drarorix.config.baseUrl}/ingest"

  /**
   * `/pixel/conversion` — the app-reported conversion URL. The
   * developer-chosen [goalPublicId] plus the serve-echoed [mkCid]. Money crosses
   * the wire as decimal-currency `value` (e.g. `29.99`), never integer cents;
   * omitted when [valueCents] is null or negative.
   */
  fun conversionUrl(
    goalPublicId: String,
    mkCid: String?,
    valueCents: Long?,
    orderId: String?,
  ): String {
    val sb = StringBuilder(Drarorix.config.baseUrl)
      .append("/pixel/conversion?goal=").append(enc(goalPublicId))
    if (!mkCid.isNullOrEmpty()) sb.append("&mk_cid=").append(enc(mkCid))
    if (valueCents != null && valueCents >= 0) {
      sb.append("&value=").append(formatCentsAsCurrency(valueCents))
    }
    if (!orderId.isNullOrEmpty()) sb.append("&order_id=").append(enc(orderId))
    // This cache-buster is the wall-clock millisecond time, not the random token that serveUrl
    // uses.
    sb.append("&cb=").append(System.currentTimeMillis())
    sb.append(identityQuery())
    return sb.toString()
  }

  /**
   * Formats integer cents as a decimal currency string for the `value` param.
   */
  private fun formatCentsAsCurrency(cents: Long): String {
    // Callers pass only non-negative cents. For example, 2999 gives "29.99", 5 gives "0.05" and
    // 100 gives "1.00".
    val whole = cents / 100
    val frac = cents % 100
    return "$whole.${frac.toString().padStart(2, '0')}"
  }

  /**
   * `/pixel/event` — builds an event-pixel URL for the given event type, ad item,
   * and zone, with optional extra parameters.
   */
  fun pixelUrl(type: String, zoneId: Long, adItemId: Long, extras: Map<String, String>): String {
    val sb = StringBuilder(Drarorix.config.baseUrl)
      .append("/pixel/event?type=").append(enc(type))
      .append("&ad_item_id=").append(adItemId)
      .append("&zone_id=").append(zoneId)
    // Extras follow the fixed parameters in map iteration order. Keys and values are both encoded.
    // This URL gets no identity suffix.
    for ((key, value) in extras) {
      sb.append("&").append(enc(key)).append("=").append(enc(value))
    }
    return sb.toString()
  }

  /** `/click` — the click-redirect URL recorded for a served ad. */
  fun clickUrl(p: ServePayload): String {
    val sb = StringBuilder(Drarorix.config.baseUrl)
      .append("/click?ad_item_id=").append(p.adItemId)
      .append("&request_id=").append(enc(p.requestId))
      .append("&zone_id=").append(p.zoneId)
    sb.append(identityQuery())
    // These are skipped only when null. An empty string is still sent as an empty value.
    p.signedToken?.let { sb.append("&signed_token=").append(enc(it)) }
    p.expiresAt?.let { sb.append("&expires_at=").append(enc(it)) }
    return sb.toString()
  }

}
