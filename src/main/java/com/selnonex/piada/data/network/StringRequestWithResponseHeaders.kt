package com.selnonex.piada.data.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Adapted extension of StringRequest,
 * So we can make our own custom response parsing,
 * To allow access to the response Headers
 */


open class StringRequestWithResponseHeaders(
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?,
    ) : com.android.volley.toolbox.StringRequest(method, url, listener, errorListener) {


        /**
         * Wraps headers and body in one JSON string, e.g. {"headers":{...},"response":"<body>"},
         * so the listener can read both.
         */
        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {

            var responseObj: Response<String>
            //parse response ourself,
            //so we get response headers as well as response body in the string response
            try {
                val json = JSONObject()
                // A null response throws NullPointerException here, and neither catch below
                // handles it.
                val headersJson = JSONObject(response!!.headers)
                json.put("headers", headersJson)
                // The charset comes from the Content-Type header and falls back to "UTF8" when
                // none is given.
                json.put("response", String(response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF8"))))
                // Cache metadata still comes from the raw response headers, not from the wrapped
                // JSON.
                responseObj = Response.success(json.toString(), HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: UnsupportedEncodingException) {
                responseObj = com.android.volley.Response.error(ParseError(e))
            } catch (e: JSONException) {
                responseObj = com.android.volley.Response.error(ParseError(e))
            }

            return responseObj
        }

}
