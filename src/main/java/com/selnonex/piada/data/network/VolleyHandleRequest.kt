package com.selnonex.piada.data.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Sends one request to url on the app's Volley queue. onSuccess receives the response body,
 * onError the VolleyError (parseError() reads the {code, message, num} error body from it).
 * With onHeaders the request goes through StringRequestWithResponseHeaders, and onHeaders
 * receives the response headers as a JSON object string after onSuccess has the body.
 * Callbacks arrive on the main thread.
 */
class VolleyHandleRequest(
    private val url: String,
    private val onSuccess: (String) -> Unit,
    private val onError: (VolleyError) -> Unit,
    private val onHeaders: ((String) -> Unit)? = null
) {
    companion object {
        private var requestQueue: RequestQueue? = null

        /** The application context given to init; null before PiadaOneApp.onCreate. */
        @get:JvmName("contextValue")
        var context: Context? = null
            private set

        fun getContext(): Context? = context

        fun init(context: Context) {
            this.context = context.applicationContext ?: context
            requestQueue = Volley.newRequestQueue(this.context)
        }
    }

    fun GET(body: String?, params: Map<String, String>?, headers: Map<String, String>) =
        send(Request.Method.GET, body, params, headers)

    fun POST(body: String?, params: Map<String, String>?, headers: Map<String, String>) =
        send(Request.Method.POST, body, params, headers)

    fun PUT(body: String?, params: Map<String, String>?, headers: Map<String, String>) =
        send(Request.Method.PUT, body, params, headers)

    fun DELETE(body: String?, params: Map<String, String>?, headers: Map<String, String>) =
        send(Request.Method.DELETE, body, params, headers)

    private fun send(method: Int, body: String?, params: Map<String, String>?, headers: Map<String, String>) {
        val query = LinkedHashMap<String, String>()
        params?.let { query.putAll(it) }
        // HttpURLConnection cannot carry a body on GET (it would turn the request into a POST),
        // so the fields of a GET body travel on the query string as well.
        if (method == Request.Method.GET && !body.isNullOrEmpty()) {
            val json = try { JSONObject(body) } catch (e: Exception) { null }
            json?.keys()?.forEach { key -> query[key] = json.get(key).toString() }
        }
        var fullUrl = url
        if (query.isNotEmpty()) {
            fullUrl += (if (url.contains("?")) "&" else "?") + query.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
        }

        val errorListener = Response.ErrorListener { error -> onError(error) }
        val request: StringRequest = if (onHeaders == null) {
            object : StringRequest(method, fullUrl, Response.Listener<String> { onSuccess(it) }, errorListener) {
                override fun getHeaders(): MutableMap<String, String> = HashMap(headers)
                override fun getBodyContentType(): String = "application/json; charset=utf-8"
                override fun getBody(): ByteArray? = body?.toByteArray(Charsets.UTF_8)
            }
        } else {
            val headersCallback = onHeaders
            object : StringRequestWithResponseHeaders(method, fullUrl, Response.Listener<String> {
                // {"headers":{...},"response":"<body>"}, see StringRequestWithResponseHeaders
                val wrapper = JSONObject(it)
                onSuccess(wrapper.optString("response"))
                headersCallback(wrapper.optJSONObject("headers")?.toString() ?: "{}")
            }, errorListener) {
                override fun getHeaders(): MutableMap<String, String> = HashMap(headers)
                override fun getBodyContentType(): String = "application/json; charset=utf-8"
                override fun getBody(): ByteArray? = body?.toByteArray(Charsets.UTF_8)
            }
        }
        // Responses depend on the auth token headers, which Volley's URL-keyed cache ignores.
        request.setShouldCache(false)
        val queue = requestQueue
        if (queue == null) {
            onError(VolleyError("VolleyHandleRequest.init has not been called"))
            return
        }
        queue.add(request)
    }
}

/**
 * The ErrorResponse of a failed request: code, message and num from the JSON error body when the
 * server sent one, else this error's own message with null code and num.
 */
fun VolleyError.parseError(): ErrorResponse {
    val bytes = networkResponse?.data
    if (bytes != null && bytes.isNotEmpty()) {
        try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            return ErrorResponse(
                if (json.has("code") && !json.isNull("code")) json.optInt("code") else null,
                if (json.has("message") && !json.isNull("message")) json.optString("message") else null,
                if (json.has("num") && !json.isNull("num")) json.optInt("num") else null
            )
        } catch (e: Exception) {
        }
    }
    return ErrorResponse(null, message ?: toString(), null)
}
