/*
 * Holds one SDK-wide config; until the host sets one, a config with no UI config is in force.
 */
package com.syvonix.lib.applet.main

/**
 * The SDK's config, which the host app sets.
 */
object FinAppDataSource {

    private var finAppConfig = FinAppConfig()

    fun getFinAppConfig(): FinAppConfig = finAppConfig

    fun setFinAppConfig(config: FinAppConfig) {
        finAppConfig = config
    }
}

class FinAppConfig(val uiConfig: UiConfig? = null) {

    class UiConfig(val isAutoAdaptDarkMode: Boolean)
}
