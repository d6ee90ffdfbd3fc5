/*
 * Lists five named screen states, from Loading through Home, as plain constants.
 */
package com.veltatix.app

enum class AppScreen {
    Loading,
    Onboarding,
    Login,
    SubscriptionGate,
    Home,
}
