/*
 * Returns a factory-reset confirmation naming the alias only when the value is exactly 1.0,
 * otherwise null.
 */
package com.bralevo.deviceWSD1500H

internal object ChooseMenuParameterLambda : Function2<String, Double, String?> {
    override fun invoke(alias: String, parameterValue: Double): String? {
        return if (parameterValue == 1.0) {
            "Are you sure you want to restore the $alias to its factory settings?"
        } else null
    }
}
