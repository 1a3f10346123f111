package base

import android.app.Application
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase

/**
 * A view model that reads the local database.
 */
abstract class DbViewModel(application: Application) : BaseViewModel(application) {
    protected val db: AppDatabase = AppDatabase.getDatabase(application)
}
