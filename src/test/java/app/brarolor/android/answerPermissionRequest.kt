/*
 * Hands a permission answer to the activity through Robolectric, shaped as the system delivers it
 * after its dialog.
 */
package app.brarolor.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf

/** The answer to the permission dialog [activity] put up last, handed back as the system does. */
fun answerPermissionRequest(activity: Activity, granted: Boolean) {
    // Fails the test when nothing has asked for a permission.
    val request = shadowOf(activity).lastRequestedPermission ?: error("no permission asked")
    // The grant is recorded first so that permission checks agree with the result delivered below.
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
}
