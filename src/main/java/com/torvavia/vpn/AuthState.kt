/*
 * Three-way sign-in status; only the signed-in case carries the account email.
 */
package com.torvavia.vpn

sealed interface AuthState {
    data object Unknown : AuthState
    data object SignedOut : AuthState
    data class SignedIn(val email: String) : AuthState
}
