/*
 * Activity-scoped view model for the challenge details dialog; when created, it obtains the
 * DataProviderSingleton instance using the application context.
 */
package com.selnonex.piada.ui.rewards

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.selnonex.piada.data.DataProviderSingleton

class ChallengeDetailsViewModel(application: Application) : AndroidViewModel(application) {
    // Retrieving context from the application (context available from AndroidViewModel)
    private val context: Context = getApplication<Application>().applicationContext

    private var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)
}
