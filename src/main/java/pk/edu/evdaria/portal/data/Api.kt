/*
 * Wraps the portal's REST endpoints as suspend functions on a singleton object. Each public
 * function builds a JSON body if it needs one and passes the path, method, body and token to the
 * private call function. That function does the HTTP work on the IO dispatcher and returns the raw
 * response text, which the caller parses with org.json into model types through their from
 * factories. Non-2xx responses and connection failures both come out of call as ApiException. No
 * session state is kept here: the token that login returns must be passed back into each later
 * authenticated call.
 */
package pk.edu.evdaria.portal.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the college portal REST API.
 * Pure Kotlin + org.json, no third-party HTTP/JSON libraries.
 */
object Api {
    /**
     * Default server root. Paths are joined to it by plain string concatenation, so each path
     * starts with a slash.
     */
    private const val BASE = "https://college.example/wp-json/portal/v1"

    /**
     * The only exception type call throws. Its message is meant to be shown to the user as it is.
     */
    class ApiException(message: String) : Exception(message)

    /** One API call, with an optional bearer token. Throws ApiException on an error response. */
    private suspend fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // The JVM property portal.api.base, when set, points the client at another server.
        val connection = (URL((System.getProperty("portal.api.base") ?: BASE) + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds to wait for data.
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // doOutput has to be set before outputStream is used further down. Content-Type is
                // only sent when there is a body.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Only 2xx counts as success. A 404 or 500, for example, is read from errorStream
            // instead of inputStream.
            val ok = connection.responseCode in 200..299
            val stream = if (ok) connection.inputStream else connection.errorStream
            // errorStream can be null when the server sends no body, and in that case text ends up
            // empty.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (!ok) {
                // runCatching covers error bodies that are empty or not JSON, such as an HTML
                // page. Those give null here, so the fallback text is used, for example "Something
                // went wrong (500).".
                val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                throw ApiException(message?.takeIf { it.isNotBlank() } ?: "Something went wrong (${connection.responseCode}).")
            }
            text
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("Can't reach the college server. Check your connection.")
        } finally {
            // Runs on success and on every failure path, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Sign in with the given `mode`; `credentials` are added as extra body fields.
     * Returns the bearer token and profile.
     */
    suspend fun login(
        mode: String,
        credentials: Map<String, String>,
        remember: Boolean,
        device: String,
    ): Session {
        val body = JSONObject().apply {
            put("mode", mode)
            put("remember", remember)
            put("device", device)
            // Credentials are written after the fixed fields. JSONObject.put replaces existing
            // values, so a credential key named mode, remember or device overrides that field.
            credentials.forEach { (key, value) -> put(key, value) }
        }
        val json = JSONObject(call("/auth/login", "POST", body))
        // getString and getJSONObject throw JSONException when token or user is missing. That
        // happens outside call, so it is not turned into an ApiException.
        return Session(json.getString("token"), Profile.from(json.getJSONObject("user")))
    }

    /**
     * Failures are captured in the Result rather than thrown. On success the Result holds the raw
     * response text.
     */
    suspend fun logout(token: String): Result<String> = runCatching { call("/auth/logout", "POST", token = token) }

    suspend fun me(token: String): Profile = Profile.from(JSONObject(call("/me", token = token)))

    /** Weekly timetable, keyed by day number. */
    suspend fun timetable(token: String): Map<Int, List<Period>> {
        val json = JSONObject(call("/timetable", token = token))
        // A missing days object gives an empty map rather than an error.
        val days = json.optJSONObject("days") ?: JSONObject()
        return buildMap {
            days.keys().forEach { key ->
                val arr: JSONArray = days.getJSONArray(key)
                // Keys must be numeric, because toInt throws on anything else. For example,
                // {"days":{"1":[{...}]}} becomes 1 mapped to a list of one Period.
                put(key.toInt(), (0 until arr.length()).map { Period.from(arr.getJSONObject(it)) })
            }
        }
    }

    /** Attendance summary for the signed-in user. */
    suspend fun attendance(token: String): Attendance =
        Attendance.from(JSONObject(call("/attendance/summary", token = token)))

    suspend fun classes(token: String, date: String? = null): List<TeachingClass> {
        val qs = if (date != null) "?date=$date" else ""
        // A missing classes array gives an empty list. The optional date is appended to the query
        // string unchanged.
        val arr = JSONObject(call("/classes$qs", token = token)).optJSONArray("classes") ?: JSONArray()
        return (0 until arr.length()).map { TeachingClass.from(arr.getJSONObject(it)) }
    }

    suspend fun roster(token: String, slotId: Int, date: String): List<RosterEntry> {
        val arr = JSONObject(call("/classes/$slotId/roster?date=$date", token = token))
            .optJSONArray("students") ?: JSONArray()
        return (0 until arr.length()).map { RosterEntry.from(arr.getJSONObject(it)) }
    }

    /** Save attendance. `map`: student id -> status. Returns count saved. */
    suspend fun saveAttendance(
        token: String,
        slotId: Int,
        date: String,
        map: Map<Int, String>,
    ): Int {
        val body = JSONObject().apply {
            put("slot_id", slotId)
            put("att_date", date)
            val arr = JSONArray()
            // Map keys are unique, so each student gets exactly one {student_id, status} entry.
            map.forEach { (studentId, status) ->
                arr.put(JSONObject().put("student_id", studentId).put("status", status))
            }
            put("marks", arr)
        }
        // optInt returns 0 when saved is absent.
        return JSONObject(call("/attendance", "POST", body, token)).optInt("saved")
    }

    /** Marks for the signed-in user, grouped by category. */
    suspend fun marks(token: String): Map<String, List<Mark>> {
        val json = JSONObject(call("/marks", token = token))
        // The result always has exactly these three keys. A category the server leaves out maps to
        // an empty list.
        return listOf("class_tests", "monthly_tests", "send_up").associateWith { key ->
            val arr = json.optJSONArray(key) ?: JSONArray()
            (0 until arr.length()).map { Mark.from(arr.getJSONObject(it)) }
        }
    }

    /** The offerings and the assessments. */
    suspend fun assessments(token: String): Pair<List<Offering>, List<Assessment>> {
        val json = JSONObject(call("/assessments", token = token))
        val offerings = json.optJSONArray("offerings") ?: JSONArray()
        val exams = json.optJSONArray("assessments") ?: JSONArray()
        // The first element of the pair is the offerings and the second is the assessments. Either
        // one is empty when its array is missing.
        return (0 until offerings.length()).map { Offering.from(offerings.getJSONObject(it)) } to
            (0 until exams.length()).map { Assessment.from(exams.getJSONObject(it)) }
    }

    suspend fun createAssessment(
        token: String,
        offeringId: Int,
        category: String,
        title: String,
        maxMarks: Double,
        heldOn: String,
    ): Int {
        val body = JSONObject().apply {
            put("offering_id", offeringId)
            put("category", category)
            put("title", title)
            put("max_marks", maxMarks)
            put("held_on", heldOn)
        }
        // Returns the new assessment's id, or 0 if the response has none.
        return JSONObject(call("/assessments", "POST", body, token)).optInt("assessment_id")
    }

    suspend fun assessmentRoster(token: String, id: Int): AssessmentRoster {
        val json = JSONObject(call("/assessments/$id/roster", token = token))
        val arr = json.optJSONArray("students") ?: JSONArray()
        // optDouble gives NaN when max_marks is missing, and optBoolean gives false when published
        // is missing.
        return AssessmentRoster(
            json.optDouble("max_marks"),
            json.optBoolean("published"),
            (0 until arr.length()).map { MarkEntry.from(arr.getJSONObject(it)) },
        )
    }

    /** Save student marks, optionally also sending a publish flag. Returns count saved. */
    suspend fun saveMarks(token: String, id: Int, list: List<MarkEntry>, publish: Boolean?): Int {
        val body = JSONObject().apply {
            val arr = JSONArray()
            list.forEach { m ->
                arr.put(JSONObject().also {
                    it.put("student_id", m.studentId)
                    it.put("absent", m.absent)
                    // A null obtained is sent as 0.0, so the absent flag is what tells a missing
                    // mark apart from a real zero.
                    it.put("obtained", m.obtained ?: 0.0)
                })
            }
            put("marks", arr)
            // When publish is null the key is left out entirely, so the request carries no publish
            // field.
            if (publish != null) put("publish", publish)
        }
        return JSONObject(call("/assessments/$id/marks", "POST", body, token)).optInt("saved")
    }

    suspend fun homework(token: String): List<Homework> {
        val arr = JSONObject(call("/homework", token = token)).optJSONArray("homework") ?: JSONArray()
        return (0 until arr.length()).map { Homework.from(arr.getJSONObject(it)) }
    }

    suspend fun createHomework(token: String, offeringId: Int, title: String, details: String, dueDate: String) {
        val body = JSONObject().apply {
            put("offering_id", offeringId)
            put("title", title)
            put("details", details)
            put("due_date", dueDate)
        }
        // The response text is ignored. Success means only that call did not throw.
        call("/homework", "POST", body, token)
    }

    suspend fun notices(token: String): List<Notice> {
        val arr = JSONObject(call("/notices", token = token)).optJSONArray("notices") ?: JSONArray()
        return (0 until arr.length()).map { Notice.from(arr.getJSONObject(it)) }
    }

    suspend fun createNotice(token: String, offeringId: Int, title: String, body: String) {
        val json = JSONObject().apply {
            put("offering_id", offeringId)
            put("title", title)
            put("body", body)
        }
        call("/notices", "POST", json, token)
    }

    /**
     * Latest app version info, fetched without a token. Fields default to
     * code 1 and empty strings if the server omits anything.
     */
    suspend fun appVersion(): AppVersion {
        // Sent without a token, so the request has no Authorization header. A response without
        // some field falls back to the defaults passed to each opt call below.
        val json = JSONObject(call("/app/version"))
        return AppVersion(
            latestCode = json.optInt("latest_code", 1),
            latestName = json.optString("latest_name", ""),
            minCode = json.optInt("min_code", 1),
            apkUrl = json.optString("apk_url", ""),
            notes = json.optString("notes", ""),
        )
    }
}

/** Reads an optional string, mapping JSON null / missing / blank to null. */
internal fun JSONObject.strOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }
