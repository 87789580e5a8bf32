package com.selnonex.piada.data.network

import okhttp3.Interceptor

/**
 * Internet Connection Interceptor
 */
interface ConnectivityInterceptor : Interceptor
