package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** Reads an optional string, mapping JSON null / missing / blank to null. */
internal fun JSONObject.strOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }
