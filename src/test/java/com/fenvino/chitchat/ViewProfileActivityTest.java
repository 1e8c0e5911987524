/*
 * Tests ViewProfileActivity, opened with a uid extra, as seen by a plain user, by the admin uid
 * and by the owner of the profile. The checks cover the fields and buttons shown, the online
 * icon's tint and live updates when the viewed record changes. They also cover opening a chat,
 * reporting only once, refusals for a restricted account, the admin's writes to Users and
 * Notifications, and the verify button's answer when billing is not ready.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

public class ViewProfileActivityTest extends ScreenTestBase {

    private static ViewProfileActivity open(String uid) {
        return start(ViewProfileActivity.class, "uid", uid);
    }

    /**
     * Hands the item straight to onOptionsItemSelected rather than through a shown menu; idle then
     * lets the report's database read and write finish before toast is checked.
     */
    private static void report(ViewProfileActivity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_report_profile));
        idle();
    }

    /**
     * PorterDuffColorFilter equality compares both colour and mode, so the icon's tint must be
     * exactly this colour in SRC_ATOP.
     */
    private static void assertTint(ViewProfileActivity screen, int color) {
        assertEquals(new PorterDuffColorFilter(screen.getColor(color), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) screen.findViewById(R.id.online_icon)).getColorFilter());
    }

    private void putBob() {
        Map<String, Object> bob = user("bob", "Bob", "Male");
        bob.put("about_me", "Hi there");
        // A verified_profile of "X" shows best_button, while "-" later hides it.
        bob.put("verified_profile", "X");
        // Two friends, which the profile shows as the count "2".
        bob.put("friends", map("ann", true, "cy", true));
        put("Users/bob", bob);
    }

    @Test
    public void showsProfileOpensChatReportsOnceAndRefusesRestrictedProfile() {
        put("Users/me", user("me", "Asha", "Female"));
        putBob();
        ViewProfileActivity screen = open("bob");
        View content = screen.findViewById(android.R.id.content);

        assertEquals("View Profile: Bob", screen.getTitle().toString());
        // no verify button on another's profile, no admin buttons for a plain user
        assertEquals("Bob|Male, |30 years, |Pune|Online|2|About me|Hi there|Send Message|", texts(content));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.best_button).getVisibility());
        // lastSeen from user() is now, so the profile shows Online with a light-green icon; moved
        // back three hours and a minute below, it turns into a "last seen" text with a gray icon.
        assertTint(screen, R.color.light_green);

        click(content, R.id.send_message_button);
        android.content.Intent chat = started(screen);
        assertEquals(ChitChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("uid"));
        assertEquals("Bob", chat.getStringExtra("name"));

        assertNotNull(menu(screen).findItem(R.id.menu_report_profile));
        report(screen);
        assertEquals("Thanks for Reporting.", toast());
        // The report is stored under the reported uid and then the reporter's uid, and a second
        // report from the same viewer is refused with the under-review toast.
        assertEquals(map("reported_by", "me", "for_user_id", "bob"), read("reports/reported_profiles/bob/me"));
        report(screen);
        assertEquals("You've already Reported this Profile. It's under review.", toast());

        // The screen is still open, so these writes test live updates: about_me set to null hides
        // the whole about panel and "-" hides best_button.
        put("Users/bob/lastSeen", System.currentTimeMillis() - 3 * 60 * 60 * 1000L - 60_000);
        put("Users/bob/about_me", null);
        put("Users/bob/verified_profile", "-");
        idle();
        assertEquals("last seen 3 hours ago", ((TextView) screen.findViewById(R.id.last_seen)).getText().toString());
        assertTint(screen, R.color.gray);
        assertEquals(View.GONE, screen.findViewById(R.id.about_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.best_button).getVisibility());

        // Restricting the viewed user, not me, refuses both the chat and the report; reports is
        // cleared first so the final read shows the refused report wrote nothing.
        put("Users/bob/status", "restrict");
        idle();
        click(content, R.id.send_message_button);
        assertEquals("Not Allowed due to violation of Policy Terms.", toast());
        assertNull(started(screen));
        put("reports", null);
        idle();
        report(screen);
        assertEquals("Not Allowed. Your account has limited access.", toast());
        assertNull(read("reports"));
    }

    @Test
    public void adminBlocksRestrictsRemovesPicDeletesProfileAndNotifications() {
        signIn(ADMIN);
        putBob();
        put("Users/bob/image_title", "t");
        put("Users/bob/last_updated", 5L);
        put("Notifications/bob/n1", map("from", "ann"));
        put("Notifications/cy/n2", map("from", "bob"));
        // As ADMIN the screen keeps three listeners while started, and its buttons are checked
        // after a full stop and restart.
        ViewProfileActivity screen = restart(Robolectric.buildActivity(ViewProfileActivity.class,
                intent(ViewProfileActivity.class, "uid", "bob")).setup(), 3);
        View content = screen.findViewById(android.R.id.content);
        assertEquals("Bob|Male, |30 years, |Pune|Online|2|About me|Hi there|Send Message|"
                + "Delete All Notifications|Block|Restrict|Remove Pic|Delete Profile|", texts(content));
        TextView block = screen.findViewById(R.id.block_button);
        TextView restrict = screen.findViewById(R.id.restrict_button);

        // Block writes status "block" and msg_limit 0, and a second tap removes status; the label
        // switches between Block and Unblock with it.
        click(content, R.id.block_button);
        assertEquals("block", read("Users/bob/status"));
        assertEquals(0L, read("Users/bob/msg_limit"));
        assertEquals("Unblock", block.getText().toString());
        click(content, R.id.block_button);
        assertNull(read("Users/bob/status"));
        assertEquals("Block", block.getText().toString());

        click(content, R.id.restrict_button);
        assertEquals("restrict", read("Users/bob/status"));
        assertEquals("Unrestrict", restrict.getText().toString());
        click(content, R.id.restrict_button);
        assertNull(read("Users/bob/status"));
        assertEquals("Restrict", restrict.getText().toString());

        // Remove Pic deletes only the image, and the rest of the record, name included, stays.
        click(content, R.id.remove_pic_button);
        assertEquals("Pic Removed.", toast());
        assertNull(read("Users/bob/image"));
        assertEquals("Bob", read("Users/bob/name"));

        // With verified_profile removed, Delete Profile leaves nothing under Users/bob but
        // msg_limit 0.
        put("Users/bob/verified_profile", null);
        click(content, R.id.delete_profile_button);
        assertEquals(map("msg_limit", 0L), read("Users/bob"));

        // Removes the whole Notifications node as it stood at the tap, entries for bob and for cy
        // alike.
        click(content, R.id.notif_del);
        assertNull(read("Notifications"));
        put("Notifications/n3", map("from", "ann"));
        idle();
        assertNotNull("only the notifications there at the tap go", read("Notifications/n3"));
    }

    @Test
    public void ownProfileOffersVerifyButBillingIsNotReady() {
        put("Users/me", user("me", "Asha", "Female"));
        // On one's own profile the verify button shows and the options menu is empty, so there is
        // no report item.
        ViewProfileActivity screen = open("me");
        View verify = screen.findViewById(R.id.verify_button);
        assertEquals(View.VISIBLE, verify.getVisibility());
        assertEquals(0, menu(screen).size());

        // In this run the billing client is not ready, so the tap only shows a toast and writes no
        // verification request.
        verify.performClick();
        idle();
        assertEquals("Wait. Billing client is not ready.", toast());
        assertNull(read("verification_requests"));
    }
}
