/*
 * Application class that makes Hilt build the app-wide dependency graph at startup.
 */
package com.dorderel.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class DordeRelApp : Hilt_DordeRelApp()
