/*
 * Robolectric tests, built on CircleActionsBase, that drive the app's screens through the harness
 * and check several rules. They cover join codes and join answers, invite links, trail paging and
 * the daily route by stored rights, day and duration texts, and the SOS prompts and cancel. Each
 * test first builds server state through the bob and ann helper accounts and launches the app
 * signed in. It then taps views and waits for a screen, a text or a backend record. The two
 * private helpers open a member's trail list and count the trails it holds.
 */
package kz.evtedor.onlook.jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.feature.add_user_dialog.AddUserDialogFragment
import kz.evtedor.onlook.feature.add_user_for_sos_dialog.AddUserForSosDialogFragment
import kz.evtedor.onlook.feature.invite.InviteByTextFragment
import kz.evtedor.onlook.feature.join_create.ui.JoinCreatePartyFragment
import kz.evtedor.onlook.feature.map.adapter.TrailsDetailAdapter
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.members.add_members.AddMembersFragment
import kz.evtedor.onlook.feature.party.create_party.CreatePartyFragment
import kz.evtedor.onlook.feature.party.join_party.JoinPartyFragment
import kz.evtedor.onlook.feature.sos.create.ui.CreateSosFragment
import kz.evtedor.onlook.feature.subscription.s_default.ui.DefaultSubscriptionFragment
import kz.evtedor.onlook.utils.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules jobs 19-23 rest on: code checks and join answers, trail rights and paging, day texts, SOS prompts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleActionsRulesTest : CircleActionsBase() {

    @Test
    fun codeLengthUnknownCodeAndAlreadyAMember() {
        val family = bob.createCircle("Family")
        launchSignedIn()
        val joinCreate = harness.waitForScreen(JoinCreatePartyFragment::class.java)
        val code = joinCreate.requireView().findViewById<EditText>(R.id.codeSquareField)
        val joinButton = joinCreate.requireView().findViewById<TextView>(R.id.joinToPartyTextView)

        // A six-character code leaves the join button disabled, and idling the main looper lets
        // any text watcher run first. The seven-character code on the next step is what enables
        // it.
        code.setText("ABC123")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(joinButton.isEnabled)
        code.setText("ZZZZ999")
        assertTrue(harness.waitUntil { joinButton.isEnabled })
        joinButton.performClick()
        // An unknown code shows the server's answer on the window, and the next assertion checks
        // that the user stays on the join-or-create screen.
        assertTrue(harness.waitUntil { "Circle not found" in harness.texts(harness.activity.window.decorView) })
        assertTrue(harness.screen() is JoinCreatePartyFragment)

        // The real code in lower case still joins, so the code match does not depend on letter
        // case.
        code.setText(family.code.lowercase())
        joinButton.performClick()
        val map = mapWithRows()
        map.requireView().findViewById<View>(R.id.myPartyContainer).performClick()
        map.requireView().findViewById<View>(R.id.joinPartyTextView).performClick()
        val join = harness.waitForScreen(JoinPartyFragment::class.java)
        // Joining the same circle again from the map's circles sheet must show the
        // already-a-member message and keep the join screen open.
        join.requireView().findViewById<EditText>(R.id.codeEditTextView).setText(family.code)
        join.requireView().findViewById<View>(R.id.joinPartyTextView).performClick()
        assertTrue(harness.waitUntil { "You are already a member of this circle" in harness.texts(harness.activity.window.decorView) })
        assertTrue(harness.screen() is JoinPartyFragment)
        // The list still holds exactly two names after both join attempts, so the repeated join
        // added no duplicate membership.
        assertEquals(listOf("Bob", "Ann"), bob.members(family))
    }

    @Test
    fun inviteLinkWithAnAccountJoinsByTextAndAgainLeadsToTheMap() {
        val family = bob.createCircle("Family")
        launchSignedIn()
        harness.waitForScreen(JoinCreatePartyFragment::class.java)

        // The second pass repeats the invite for a circle the user already belongs to, and it must
        // still reach the map with that circle selected.
        repeat(2) {
            // Feeds the attribution listener an invite link, as an app-open attribution would,
            // which should open the invite-by-text screen.
            App.instance.conversionDataListener.onAppOpenAttribution(mapOf("link" to family.inviteUrl))
            val invite = harness.waitForScreen(InviteByTextFragment::class.java)
            val info = invite.requireView().findViewById<TextView>(R.id.invitationInfoTextView)
            // The invitation text is filled in from the server, so this waits until it names both
            // the inviter and the circle.
            assertTrue(harness.waitUntil { info.text.contains("Bob") && info.text.contains("Family") })
            invite.requireView().findViewById<View>(R.id.joinPartyTextView).performClick()
            assertEquals(family.id, mapWithRows().selectedParty?.id)
        }
        assertEquals(listOf("Bob", "Ann"), bob.members(family))

        // without the right to join, the paywall opens once; back leads to the invite again, which stays
        val work = bob.createCircle("Work")
        App.instance.conversionDataListener.onAppOpenAttribution(mapOf("link" to work.inviteUrl))
        val invite = harness.waitForScreen(InviteByTextFragment::class.java)
        // Clearing the stored rights only after the invite screen is shown makes the join tap
        // below the step that meets the missing right.
        preferences.cleanPermissions()
        invite.requireView().findViewById<View>(R.id.joinPartyTextView).performClick()
        harness.waitForScreen(DefaultSubscriptionFragment::class.java)
        App.instance.router.exit()
        harness.waitForScreen(InviteByTextFragment::class.java)
        // Returns false when the screen is still the invite screen after 2000 ms, which shows the
        // paywall did not open a second time.
        assertFalse(harness.waitUntil(2000) { harness.screen() !is InviteByTextFragment })
    }

    @Test
    fun trailPageSizeAndDailyRouteFollowTheStoredRights() {
        val family = bob.createCircle("Family")
        ann.signUp("Ann")
        ann.join(family)
        // Since noon(-1) is 12:00 yesterday (the interval test below relies on this), start is
        // 08:00 yesterday in seconds.
        val start = noon(-1) - 4 * 3600
        // Sends twelve pairs of points, one pair per i from 0 to 11. Each pair starts start +
        // i·900 seconds in, ends 600 seconds later and moves 0.01° north per step. For example, i
        // = 11 runs from 10:45 to 10:55 at latitude 43.31, and the later assertion of 12 trails
        // relies on each pair becoming one trail.
        bob.send(*(0 until 12).flatMap { listOf(43.20 + it * 0.01, 76.90, start + it * 900, 43.20 + it * 0.01, 76.90, start + it * 900 + 600) }
            .toTypedArray())
        launchSignedIn()

        // free: five trails, no paging, the daily route leads to the paywall
        var list = openTrails(mapWithRows())
        assertTrue(harness.waitUntil { trailsShown(list) == 5 })
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // With free rights, scrolling to the last row must not fetch another page; the wait is
        // expected to time out with the count still at 5.
        assertFalse(harness.waitUntil(2000) { trailsShown(list) > 5 })
        list.scrollToPosition(0)
        row(harness.screen() as MapFragment, "Yesterday").findViewById<View>(R.id.dailyMapTextView).performClick()
        harness.waitForScreen(DefaultSubscriptionFragment::class.java)

        // paid: ten trails, then the next page from the oldest shown
        App.instance.router.exit()
        val map = mapWithRows()
        // Rights are raised while the map is open, and the trail list is opened again so that it
        // reads the new rights.
        paidTrailRights()
        list = openTrails(map)
        assertTrue(harness.waitUntil { trailsShown(list) >= 10 })
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Scrolling to the end loads the next page, counted from the oldest trail shown, which
        // brings the total to all 12 trails.
        assertTrue(harness.waitUntil { trailsShown(list) == 12 })
        // Fetches the same member's trails straight from the API with a limit of 20, so the
        // adapter's trails must equal the whole server list, in the same order.
        val sent = ann.api.getTrailsInformation(ann.udid, family.id, family.members[0].id, bob.udid, hashMapOf<String, Any>("limit" to 20)).blockingGet().data
        assertEquals(sent, (list.adapter as TrailsDetailAdapter).items.filterIsInstance<Trails>())
    }

    @Test
    fun dayTextsIntervalsAndDurations() {
        val context = App.instance
        assertEquals("Today", DateTimeUtils.getDay(System.currentTimeMillis() / 1000, context))
        assertEquals("Yesterday", DateTimeUtils.getDay(noon(-1), context))
        assertEquals(dayText(noon(-3)), DateTimeUtils.getDay(noon(-3), context))
        // A 1800-second interval starting 900 seconds after yesterday's noon reads 12:15 to 12:45.
        assertEquals("12:15 - 12:45", DateTimeUtils.getInterval(noon(-1) + 900, 1800, context))
        // An interval that ends at the current timestamp (now − 60 plus 60) is written with "now"
        // as its end.
        assertTrue(DateTimeUtils.getInterval(DateTimeUtils.getTimeStamp() - 60, 60, context).endsWith(" - now"))
        // Example: 300 s gives minutes only, 5400 s gives hours and minutes, and 7200 s drops the
        // zero minutes.
        assertEquals(listOf("5 min", "1 h 30 min", "2 h"), listOf(300L, 5400L, 7200L).map { DateTimeUtils.getDuration(it, context) })
        val day = noon(-1)
        // Stepping one day back or forward from yesterday's noon lands on the noon before and
        // today's noon, so the time of day is kept.
        assertEquals(listOf(noon(-2), noon(0)), listOf(DateTimeUtils.getPreviousDayTimeStamp(day), DateTimeUtils.getNextDayTimeStamp(day)))
    }

    @Test
    fun firstCircleAndLonelySosPromptInvitingThenSosCancelSendsNothing() {
        // The first-time flag is what makes the add-user dialog appear after the first circle is
        // created.
        preferences.setIsFirstTimeUsingApp(true)
        launchSignedIn()
        harness.waitForScreen(JoinCreatePartyFragment::class.java).requireView().findViewById<View>(R.id.createPartyTextView).performClick()
        val create = harness.waitForScreen(CreatePartyFragment::class.java)
        create.requireView().findViewById<EditText>(R.id.partyNameEditText).setText("Home")
        create.requireView().findViewById<View>(R.id.doneTextView).performClick()

        mapWithRows()
        dialog(AddUserDialogFragment::class.java).requireView().findViewById<View>(R.id.addNewMemberTextView).performClick()
        harness.waitForScreen(AddMembersFragment::class.java)
        App.instance.router.exit()

        // In a circle with only the user, the SOS button offers the add-member dialog instead of
        // the countdown.
        mapWithRows().requireView().findViewById<View>(R.id.sosImageView).performClick()
        dialog(AddUserForSosDialogFragment::class.java).requireView().findViewById<View>(R.id.addNewMemberTextView).performClick()
        harness.waitForScreen(AddMembersFragment::class.java)

        // The circle created through the screens is read back through ann's API, so that bob can
        // join it by its code.
        val home = ann.api.getPartyList(ann.udid).blockingGet().data.single()
        bob.join(home)
        App.instance.router.exit()
        val map = mapWithRows()
        // Looks up bob's row so that the map shows the second member before SOS is pressed again.
        row(map, "Bob")
        sendOwnLocation(43.2389, 76.8897)
        map.requireView().findViewById<View>(R.id.sosImageView).performClick()
        val countdown = harness.waitForScreen(CreateSosFragment::class.java)
        // Lets two seconds of the countdown run before the cancel tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        countdown.requireView().findViewById<View>(R.id.cancelRequestTextView).performClick()
        mapWithRows()
        // After cancelling, twelve more seconds pass, and the backend must still hold no alert for
        // the circle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertTrue(harness.backend.alerts(home.id).isEmpty())
    }

    /**
     * Tapping a member's row switches the map's list to that member's trails. The caller then
     * waits on the list's adapter to fill.
     */
    private fun openTrails(map: MapFragment): RecyclerView {
        row(map, "Bob").performClick()
        return map.requireView().findViewById(R.id.locationsRecyclerView)
    }

    /**
     * Counts only Trails items, because the adapter also holds other rows. It yields 0 while the
     * list has no adapter or a different one.
     */
    private fun trailsShown(list: RecyclerView) = (list.adapter as? TrailsDetailAdapter)?.items?.count { it is Trails } ?: 0
}
