package com.fenvino.chitchat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;

/**
 * The private chat with one user (extras "uid" and "name"): the inbox narrowed to the messages
 * exchanged with that user, oldest first, and a box to send one.
 */
public class ChitChatActivity extends MessagesActivity {

    private DatabaseReference RootRef;
    private EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        chatUserID = getIntent().getStringExtra("uid");
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        linearLayoutManager.setReverseLayout(false);
        findViewById(R.id.chat_bar).setVisibility(View.VISIBLE);
        messageInput = findViewById(R.id.input_message);
        RootRef = FirebaseDatabase.getInstance().getReference();

        // opening the chat reads its messages: the unread badge on this friend goes back to 0
        final DatabaseReference friendRef = RootRef.child("Users").child(currentUserID).child("friends").child(chatUserID);
        friendRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                    friendRef.child("message_count").setValue(0);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendMessage();
            }
        });
    }

    private void SendMessage() {
        String text = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "Write something...", Toast.LENGTH_SHORT).show();
            return;
        }
        Message message = new Message();
        message.from_uid = currentUserID;
        message.to_uid = chatUserID;
        message.type = "Sent";
        message.message = text;
        message.time = new Date().getTime();
        // one key for both copies: the sender's "Sent" and the receiver's "Received"
        DatabaseReference MessagesRef = RootRef.child("Messages");
        String key = MessagesRef.child(currentUserID).push().getKey();
        MessagesRef.child(currentUserID).child(key).setValue(message);
        message.type = "Received";
        MessagesRef.child(chatUserID).child(key).setValue(message);
        messageInput.setText("");

        UpdateFriend(RootRef.child("Users").child(chatUserID).child("friends").child(currentUserID), message.time, true);
        UpdateFriend(RootRef.child("Users").child(currentUserID).child("friends").child(chatUserID), message.time, false);
    }

    /**
     * A friend entry's lastMessage orders the friends list and its message_count is the unread
     * badge. Only an existing entry is updated: sending a message makes nobody a friend.
     */
    private void UpdateFriend(final DatabaseReference friendRef, final long time, final boolean unread) {
        friendRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    HashMap<String, Object> friendData = new HashMap<>();
                    friendData.put("lastMessage", time);
                    if (unread) {
                        long count = dataSnapshot.hasChild("message_count") ? (long) dataSnapshot.child("message_count").getValue() : 0;
                        friendData.put("message_count", count + 1);
                    }
                    friendRef.updateChildren(friendData);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
