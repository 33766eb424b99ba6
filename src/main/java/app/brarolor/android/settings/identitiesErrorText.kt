/*
 * Maps each IdentitiesViewModel error to the string resource id of its message. The when has no
 * else branch, so any new error case fails to compile until it is mapped here.
 */
package app.brarolor.android.settings

import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.strings.R

/** The message for [error]. */
internal fun identitiesErrorText(error: IdentitiesViewModel.Error): Int =
    when (error) {
        IdentitiesViewModel.Error.Add -> R.string.identities_error_add
        IdentitiesViewModel.Error.InvalidMnemonic -> R.string.identities_add_invalid_mnemonic
        IdentitiesViewModel.Error.Switch -> R.string.identities_error_switch
        IdentitiesViewModel.Error.Rename -> R.string.identities_error_rename
        IdentitiesViewModel.Error.Remove -> R.string.identities_error_remove
    }
