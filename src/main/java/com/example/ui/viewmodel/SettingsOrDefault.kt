/*
 * Returns the given shop settings, or a default-constructed ShopSettings when they are null.
 */
package com.example.ui.viewmodel

import com.example.data.model.ShopSettings

internal class SettingsOrDefault() {
    suspend operator fun invoke(settings: ShopSettings?, unit: Unit): ShopSettings {
        return settings ?: ShopSettings()
    }
}
