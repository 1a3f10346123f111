package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import base.BaseViewModel

/**
 * The main screen's view model, kept across configuration changes of the directory hosts.
 */
class NavigationActivityViewModel(application: Application) : BaseViewModel(application)
