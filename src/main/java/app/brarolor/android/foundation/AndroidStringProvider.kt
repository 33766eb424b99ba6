/*
 * Resolves string resource ids to text through an Android Context, for code that knows only
 * StringProvider.
 */
package app.brarolor.android.foundation

import android.content.Context
import app.brarolor.android.recovery.StringProvider

/** [StringProvider] over the app's resources. */
class AndroidStringProvider(private val context: Context) : StringProvider {
    override fun get(resId: Int): String = context.getString(resId)
}
