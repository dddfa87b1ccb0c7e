/*
 * A closed set of login outcomes, so a when over them can be exhaustive.
 */
package com.torvavia.vpn.auth

sealed interface LoginResult {
    data class Success(val email: String?) : LoginResult
    data class MfaRequired(val ticket: String) : LoginResult
    data class Error(val message: String) : LoginResult
    data object InvalidCredentials : LoginResult
}
