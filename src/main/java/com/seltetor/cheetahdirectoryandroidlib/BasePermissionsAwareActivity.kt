/*
 * Shows a permission dialog fragment from Rx lookups run on the IO thread and delivered on the
 * main thread, and records each permission result. On create it asks for undecided permissions,
 * while subscribeToPermissions uses declared permissions and makes the dialog cancelable. Launcher
 * results update PermissionStore and, if the dialog is showing, refresh it. All subscriptions
 * share one CompositeDisposable that is cleared in onDestroy.
 */
package com.seltetor.cheetahdirectoryandroidlib

import androidx.activity.result.contract.ActivityResultContracts
import state.FragmentState2
import app.permission.ui.PermissionDialogFragment
import app.contacts.ScreenState
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

abstract class BasePermissionsAwareActivity<AT : ScreenState, FT : FragmentState2> : BaseStateSavingActivity<AT, FT>() {

  // Subscriptions are released in onDestroy
  private val compositeDisposable = CompositeDisposable()

  /**
   * Looked up by tag on each access, so it is null before the add commits or after removal.
   */
  private val permissionsDialog: PermissionDialogFragment?
    get() = supportFragmentManager.findFragmentByTag(
      "permissionsDialog"
    ) as? PermissionDialogFragment

  /**
   * Registered in a field initializer, so registration happens before the activity starts, as the
   * result API requires.
   */
  private val permissionsLauncher = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { result ->
    onPermissionsResult(result) // expects Map<String, Boolean>
  }

  override fun subscribeToPermissions() {
    Single.fromCallable { getPermissionsOnGranted() }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        showPermissionDialog(it, true)
      }.addTo(compositeDisposable)
  }

  override fun mOnCreate(activityState: AT) {
    Single.fromCallable { getPermissionsOnCreate() }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        showPermissionDialog(it, false)
      }.addTo(compositeDisposable)
  }

  override fun onDestroy() {
    super.onDestroy()
    compositeDisposable.clear()
  }

  private fun getPermissionsOnCreate(): List<String> = PermissionDialogFragment.getUndecidedPermissions(this, true)
  private fun getPermissionsOnResult(): List<String> = PermissionDialogFragment.getUndecidedPermissions(this, true)
  private fun getPermissionsOnGranted(): List<String> = PermissionDialogFragment.getDeclaredPermissions(this)

  private fun onPermissionsResult(result: Map<String, Boolean>) {
    result.forEach { (permission, granted) ->
      onPermissionStateChanged(permission, granted)
    }
  }

  open fun onPermissionStateChanged(permission: String, granted: Boolean) {
    if (granted) {
      PermissionStore.grant(permission)
    } else {
      PermissionStore.revoke(permission)
    }
    // The dialog is read again inside subscribe, because it may be gone by the time the lookup
    // finishes.
    if (permissionsDialog != null) {
      Single.fromCallable { getPermissionsOnResult() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          // Passes true when no undecided permissions remain.
          permissionsDialog?.refresh(it.isEmpty())
        }.addTo(compositeDisposable)
    }
  }

  private fun showPermissionDialog(permissions: List<String>, cancelable: Boolean = false) {
    if (isFinishing || isDestroyed) return

    // With nothing to ask and no dialog to dismiss, there is no work.
    if (permissions.isEmpty() && permissionsDialog == null) return

    val existing =
      supportFragmentManager.findFragmentByTag("permissionsDialog")
    // A dialog that is already shown stays as it is while permissions remain, and is removed once
    // the list is empty.
    if (existing != null) {
      if (permissions.isEmpty()) {
        supportFragmentManager.beginTransaction()
          .remove(existing)
          .commitAllowingStateLoss()
      }
      return
    }

    val dialog = PermissionDialogFragment.newInstance(permissions, cancelable)
    // The DialogFragment flag controls dismissal by back press or by touching outside.
    dialog.isCancelable = cancelable

    supportFragmentManager.beginTransaction()
      .add(dialog, "permissionsDialog")
      .commitAllowingStateLoss()
  }

  fun requestPermission(permission: String) {
    // The single-element result map is handled in onPermissionsResult.
    permissionsLauncher.launch(arrayOf(permission))
  }

  companion object
}
