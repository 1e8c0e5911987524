/*
 * Exercises the group chat screen stored under group_chat: what a send writes, the notification
 * that follows once the sender's name is known, listener counts across restarts, the inputs that
 * are refused, and who sees a delete button.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.Listeners;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GroupChatActivityTest extends ScreenTestBase {

    /**
     * Types text into the input, presses send and returns the window's root view for further
     * lookups.
     */
    private View send(GroupChatActivity chat, String text) {
        View screen = chat.getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.input_message)).setText(text);
        click(screen, R.id.send_message_button);
        return screen;
    }

    /**
     * A group_chat entry has the author as both from_uid and to_uid and type "Sent".
     */
    private static Object msg(String from, String text) {
        return map("from_uid", from, "to_uid", from, "type", "Sent", "message", text, "time", System.currentTimeMillis());
    }

    /**
     * Asserts the node holds exactly one child and returns it, since entries sit under push keys
     * the test cannot know.
     */
    private static Map<?, ?> only(Object node) {
        assertEquals(1, ((Map<?, ?>) node).size());
        return (Map<?, ?>) ((Map<?, ?>) node).values().iterator().next();
    }

    @Test
    public void sendStoresTrimmedMessageAndNotifiesOnceNameLoaded() {
        GroupChatActivity chat = start(GroupChatActivity.class);
        // With no Users/me record the sender's name is unknown, and no notification is written.
        send(chat, "first");
        assertNull(read("Notifications"));

        put("Users/me", map("uid", "me", "name", "Asha"));
        // Empties group_chat so only() sees just the next message.
        put("group_chat", null);
        idle();
        // Leading and trailing spaces are trimmed and the newline becomes a space, giving "hi
        // there".
        View screen = send(chat, "  hi\nthere  ");
        assertEquals("Message Sent..", toast());
        assertEquals("", ((EditText) screen.findViewById(R.id.input_message)).getText().toString());
        Map<?, ?> m = only(read("group_chat"));
        assertEquals("hi there", m.get("message"));
        assertEquals("me", m.get("from_uid"));
        assertEquals("me", m.get("to_uid"));
        assertEquals("Sent", m.get("type"));
        // The notification carries the name with a group suffix and the topic
        // "story_notifications".
        Map<?, ?> n = only(read("Notifications"));
        assertEquals("Asha in Group Chit-Chat", n.get("from_user_name"));
        assertEquals("story_notifications", n.get("send_to_topic"));
        assertEquals("hi there", n.get("message"));
    }

    @Test
    public void listenersDoNotPileUpAndGoWhileStopped() {
        put("Users/ann", user("ann", "Ann", "Female"));
        put("group_chat/a", msg("ann", "hello"));
        // After the activity has been cycled by restart and a row rebound, the live listener count
        // is expected to stay at 3, so each cycle removes what it adds.
        GroupChatActivity chat = restart(Robolectric.buildActivity(GroupChatActivity.class).setup(), 3);
        put("group_chat/a/message", "hello again"); // the row is bound again
        idle();
        assertEquals(3, Listeners.all());
        // The rebound row shows the edited text.
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Ann|hello again|"));
    }

    @Test
    public void emptyBareReplyAndBlockedUserAreRefused() {
        put("Users/ann", user("ann", "Ann", "Female"));
        put("group_chat/a", msg("ann", "hello"));
        GroupChatActivity chat = start(GroupChatActivity.class);
        // Whitespace and a newline alone count as empty.
        send(chat, " \n ");
        assertEquals("Write something...", toast());

        View screen = chat.getWindow().getDecorView();
        // Reply fills the input with "@Ann: "; sending that prefix with nothing after it is
        // refused like an empty message.
        click(row(screen, R.id.messages_recycler_list, "hello"), R.id.reply_button);
        EditText input = screen.findViewById(R.id.input_message);
        assertEquals("@Ann: ", input.getText().toString());
        org.robolectric.shadows.ShadowToast.reset();
        click(screen, R.id.send_message_button);
        assertEquals("Write something...", toast());

        // A status of "BLOCK" on the own record stops sending; group_chat still holds only entry
        // a.
        put("Users/me", map("uid", "me", "status", "BLOCK"));
        idle();
        send(chat, "let me in");
        assertEquals("You're not allowed to Chat. Try later.", toast());
        assertEquals(1, ((Map<?, ?>) read("group_chat")).size());
    }

    @Test
    public void deleteButtonsForAuthorAndAdminAndProfileOpens() {
        put("Users/ann", user("ann", "Ann", "Female"));
        put("group_chat/a", msg("ann", "hello"));
        put("group_chat/b", msg("me", "mine"));
        GroupChatActivity chat = start(GroupChatActivity.class);
        View screen = chat.getWindow().getDecorView();
        View ann = row(screen, R.id.messages_recycler_list, "hello");
        // Delete is hidden on someone else's message but shown on one's own; the avatar opens the
        // author's profile.
        assertEquals(View.GONE, ann.findViewById(R.id.delete_button).getVisibility());
        ann.findViewById(R.id.user_image).performClick();
        android.content.Intent profile = started(chat);
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ann", profile.getStringExtra("uid"));
        View mine = row(screen, R.id.messages_recycler_list, "mine");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.delete_button).getVisibility());
        click(mine, R.id.delete_button);
        assertNull(read("group_chat/b"));
        assertNotNull(read("group_chat/a"));

        // The admin sees delete on others' messages too; removing the last entry leaves group_chat
        // absent.
        signIn(ADMIN);
        screen = start(GroupChatActivity.class).getWindow().getDecorView();
        ann = row(screen, R.id.messages_recycler_list, "hello");
        assertEquals(View.VISIBLE, ann.findViewById(R.id.delete_button).getVisibility());
        click(ann, R.id.delete_button);
        assertNull(read("group_chat"));
    }
}
