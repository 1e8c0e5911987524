/*
 * Drives a private chat from the default user "me" to "bob" end to end: sending, storage in both
 * inboxes, unread counting, what the list shows, and the badge reset when the other side opens the
 * chat.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import java.util.Map;

public class ChitChatActivityTest extends ScreenTestBase {

    @Test
    public void sendsToBothInboxesCountsUnreadAndShowsOnlyThisChat() {
        put("Users/me", user("me", "Asha", "Female"));
        put("Users/bob", user("bob", "Bob", "Male"));
        // Both friend entries must exist, because UpdateFriend only touches an entry that is
        // already there.
        put("Users/me/friends/bob", map("uid", "bob", "time", 1));
        put("Users/bob/friends/me", map("uid", "me", "time", 1));
        // A message from someone else in my inbox; this chat must filter it out.
        put("Messages/me/old", map("from_uid", "ann", "to_uid", "me", "type", "Received", "message", "from Ann", "time", 1));
        ChitChatActivity chat = start(ChitChatActivity.class, "uid", "bob", "name", "Bob");
        assertEquals("Bob", chat.getTitle());

        EditText input = chat.findViewById(R.id.input_message);
        // " hello " is trimmed and sent, "again" is sent, "  " trims to empty and is refused with
        // the toast, so exactly two messages are stored.
        for (String text : new String[]{" hello ", "again", "  "}) {
            input.setText(text);
            click(chat.getWindow().getDecorView(), R.id.send_message_button);
        }
        assertEquals("Write something...", toast());

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> mine = (Map<String, Map<String, Object>>) read("Messages/me");
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> bobs = (Map<String, Map<String, Object>>) read("Messages/bob");
        assertEquals(2, bobs.size());
        // The sender's and receiver's copies share one push key, so mine.get(key) finds the
        // matching "Sent" copy.
        for (String key : bobs.keySet()) {
            assertEquals("Sent", mine.get(key).get("type"));
            assertEquals("Received", bobs.get(key).get("type"));
            assertEquals("me", bobs.get(key).get("from_uid"));
            assertEquals("bob", bobs.get(key).get("to_uid"));
        }
        String list = texts(chat.findViewById(R.id.messages_recycler_list));
        assertTrue(list, list.contains("Sent To:|Bob|hello|") && list.contains("again"));
        assertFalse(list.contains("from Ann"));
        // Only the receiver's entry counts unread: 0 becomes 1 after the first send and 2 after
        // the second.
        assertEquals(2L, read("Users/bob/friends/me/message_count"));
        // Both friend entries are stamped with the same message.time.
        assertEquals(read("Users/me/friends/bob/lastMessage"), read("Users/bob/friends/me/lastMessage"));

        // Opening the chat as bob zeroes bob's badge for "me".
        signIn("bob");
        start(ChitChatActivity.class, "uid", "me", "name", "Asha");
        assertEquals(0L, read("Users/bob/friends/me/message_count"));
    }
}
