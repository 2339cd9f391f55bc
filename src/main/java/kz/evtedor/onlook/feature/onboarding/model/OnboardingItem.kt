/*
 * Holds the resource ids for one onboarding page: drawable, title string and body string.
 */
package kz.evtedor.onlook.feature.onboarding.model

data class OnboardingItem(
    val Image: Int,
    val Title: Int,
    val Body: Int
)
