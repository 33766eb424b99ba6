/*
 * A function object that navigates to the identity detail route by appending the id's value after
 * "identity_detail/".
 */
package app.brarolor.android

import androidx.navigation.NavHostController
import app.brarolor.android.identity.IdentityId

internal class OpenIdentityDetail(
    private val navController: NavHostController,
) : Function1<IdentityId, Unit> {
    override fun invoke(id: IdentityId) {
        navController.navigate("identity_detail/" + id.value)
    }
}
