/*
 * Obtains the process-wide CameraX provider asynchronously and publishes it through LiveData, so a
 * screen can observe it and bind use cases once it arrives, and the lookup survives configuration
 * changes.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import android.util.Log

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutionException

class CameraXViewModel(application: Application) : AndroidViewModel(application) {
    var processCameraProvider = MutableLiveData<ProcessCameraProvider?>()

    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    init {
        cameraProviderFuture = ProcessCameraProvider.getInstance(application)
        // The listener runs on the main thread, which setValue requires, and only after the future
        // completes, so get() does not block here.
        cameraProviderFuture.addListener({

            try {
                processCameraProvider.setValue(cameraProviderFuture.get())
            } catch (e: ExecutionException) {
                Log.e(TAG, "Unhandled exception", e)
            } catch (e: InterruptedException) {
                Log.e(TAG, "Unhandled exception", e)
            }
        }, ContextCompat.getMainExecutor(application))
    }

    companion object {
        private const val TAG = "CameraXViewModel"
    }

}
