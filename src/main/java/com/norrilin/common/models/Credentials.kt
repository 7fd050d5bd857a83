/*
 * Holds the app-wide authorizations in one shared instance, changed by assigning authorizations.
 */
package com.norrilin.common.models

class Credentials private constructor() {
    var authorizations = SecureAuthorizations()

    companion object {
        val instance = Credentials()
    }
}
