/*
 * Whether a config summary is available; None means nothing is loaded.
 */
package com.torvavia.vpn

import com.torvavia.vpn.data.ConfigSummary

sealed interface ConfigState {
    data object None : ConfigState
    data class Loaded(val summary: ConfigSummary) : ConfigState
}
