/*
 * Application subclass that sets up the Volley request handler at startup and then publishes
 * itself for code that needs a global context.
 */
package com.selnonex.piada.helpers

import android.app.Application
import com.selnonex.piada.data.network.VolleyHandleRequest

/*
* Initialize the app for Singleton
* */
class PiadaOneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        VolleyHandleRequest.init(this)
        // Set only after VolleyHandleRequest.init returns, and only this class can assign it.
        instance = this
    }

    companion object {
        lateinit var instance: PiadaOneApp
            private set
    }
}
