/*
 * Checks under Robolectric that a fresh launch through AppHarness ends on the onboarding screen
 * with its continue control shown; each test gets a new harness, and teardown closes it before
 * stopping Koin so the next test can start its own container.
 */
package kz.evtedor.onlook

import kz.evtedor.onlook.feature.onboarding.ui.OnboardingFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var harness: AppHarness

    @Before fun setUp() { harness = AppHarness() }

    @After fun tearDown() {
        harness.close()
        stopKoin()
    }

    @Test
    fun firstOpeningEndsOnOnboarding() {
        harness.launch()
        val onboarding = harness.waitForScreen(OnboardingFragment::class.java)
        assertTrue(onboarding.requireView().findViewById<android.view.View>(R.id.continueTextView).isShown)
    }
}
