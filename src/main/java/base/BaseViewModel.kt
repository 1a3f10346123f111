package base

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Base of the app's view models: an AndroidViewModel, so the default factory builds it with the
 * Application.
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application)
