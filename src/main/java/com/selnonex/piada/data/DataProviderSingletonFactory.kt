package com.selnonex.piada.data

import android.content.Context

/**
 * Creates a DataProviderSingleton for the given context.
 * @suppress
 */
internal object DataProviderSingletonFactory : (Context) -> DataProviderSingleton {
    /**
     * Each call builds a new instance; nothing is cached here.
     */
    override fun invoke(context: Context): DataProviderSingleton {
        return DataProviderSingleton(context)
    }
}
