/*
 * Shows the signed-in user's friends as a live list read from Users/<uid>/friends and ordered by
 * lastMessage. onCreateView resolves the current user and sets up the list. It then attaches a
 * listener on the user's own record that keeps myName, status and verifiedProfile current, and
 * calls RetrieveAllFriends to build and start the adapter. Each row is filled by two one-off
 * reads: the friend's Users record, where a missing or incomplete record deletes the friend entry,
 * and the entry's message_count. The shared status field decides at click time whether a profile
 * or chat may be opened. onDestroyView detaches the listener and stops the adapter, both of which
 * onCreateView must have set.
 */
package com.fenvino.chitchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class FriendsFragment extends Fragment {

    private View FragmentView;
    private RecyclerView recyclerFriends;
    private FirebaseRecyclerAdapter<FriendRequest, FriendsViewHolder> friendsRecyclerAdapter;
    private DatabaseReference RootRef;
    /**
     * Points at Users/<currentUserID>/friends; each child key there is a friend's uid, and
     * removing a child removes that row from the live list.
     */
    private DatabaseReference FriendsRef;
    private DatabaseReference UsersRef;
    private String currentUserID, UserID;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private String myName;
    private LinearLayoutManager linearLayoutManager;
    private Context context;
    Activity activity;
    /**
     * Null means the user may open profiles and chats; any value, whatever it is, makes both click
     * handlers show the policy toast instead.
     */
    private String status;
    private InterstitialAd mInterstitialAd;
    private String verifiedProfile;
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "friends_recycler_state";
    private Parcelable mListState = null;
    final List<String> skuList = new ArrayList<>();
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";
    /**
     * Kept so onDestroyView can detach exactly this listener from the same path it was added to.
     */
    private ValueEventListener userListener;

    public FriendsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FragmentView = inflater.inflate(R.layout.fragment_friends, container, false);
        context = getContext();
        activity = getActivity();
        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is a precondition: the database paths built below use currentUserID,
        // which stays null when getCurrentUser returns null.
        if (mAuth != null) {
            currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                currentUserID = currentUser.getUid();
            }
        }
        recyclerFriends = FragmentView.findViewById(R.id.recycler_friends);
        linearLayoutManager = new LinearLayoutManager(context);
        // Reverse layout draws adapter position 0 at the bottom and stacking from the end anchors
        // the list there. With the query sorted ascending by lastMessage, the entry with the
        // greatest lastMessage value is therefore drawn at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerFriends.setLayoutManager(linearLayoutManager);
        RootRef = FirebaseDatabase.getInstance().getReference();
        UsersRef = RootRef.child("Users");
        FriendsRef = UsersRef.child(currentUserID).child("friends");
        // Keeps myName, status and verifiedProfile in step with the user's record. myName and
        // verifiedProfile keep their previous values when the child is absent; status is null
        // while no "status" child exists.
        userListener = UsersRef.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("name")) {
                    myName = dataSnapshot.child("name").getValue().toString();
                }
                if (dataSnapshot.hasChild("status")) {
                    status = dataSnapshot.child("status").getValue().toString();
                } else {
                    status = null;
                }
                if (dataSnapshot.hasChild("verified_profile")) {
                    verifiedProfile = dataSnapshot.child("verified_profile").getValue().toString();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        RetrieveAllFriends();
        return FragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the user-record listener so it stops writing fields after the view is gone; it
        // must use the same path and listener object as the add in onCreateView.
        UsersRef.child(currentUserID).removeEventListener(userListener);
        // friendsRecyclerAdapter is set by RetrieveAllFriends, which onCreateView always calls, so
        // it is non-null here.
        friendsRecyclerAdapter.stopListening();
    }


    /**
     * Builds and starts the live adapter over the friends node.
     */
    private void RetrieveAllFriends() {
        // Sorting is ascending on each friend entry's lastMessage child. In Firebase ordering,
        // entries lacking that child sort before those that have it, so they end up at the bottom
        // of the reversed list.
        Query query = FriendsRef.orderByChild("lastMessage");
        FirebaseRecyclerOptions<FriendRequest> options = new FirebaseRecyclerOptions.Builder<FriendRequest>()
                .setQuery(query, FriendRequest.class)
                .build();
        friendsRecyclerAdapter = new FirebaseRecyclerAdapter<FriendRequest, FriendsViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull FriendsViewHolder holder, int position, @NonNull FriendRequest model) {

                // The friend entry's key is the friend's uid; it is used both to read
                // Users/<userID> and to address the entry for deletion.
                final String userID = getRef(position).getKey();
                UsersRef.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // A friend is shown only when their user record has all four of name,
                            // gender and location (combined as e.g. "Female, Lisbon") and image. A
                            // missing record or any missing field deletes the friend entry, and
                            // the adapter then drops the row.
                            if ((dataSnapshot.hasChild("name")) && (dataSnapshot.hasChild("gender")) &&
                                    (dataSnapshot.hasChild("location")) && (dataSnapshot.hasChild("image"))) {
                                if (dataSnapshot.hasChild("name")) {
                                    final String userName = dataSnapshot.child("name").getValue().toString();
                                    holder.userName.setText(userName);
                                }
                                if (dataSnapshot.hasChild("gender")) {
                                    final String gender = dataSnapshot.child("gender").getValue().toString();
                                    holder.gender.setText(gender);
                                    if (dataSnapshot.hasChild("location")) {
                                        final String location = dataSnapshot.child("location").getValue().toString();
                                        holder.gender.setText(gender + ", " + location);
                                    }
                                }
                                if (dataSnapshot.hasChild("image")) {
                                    final String userImage = dataSnapshot.child("image").getValue().toString();
                                    // Images larger than 300x300 are shrunk to fit, smaller ones
                                    // are left at their size; the placeholder shows until loading
                                    // finishes.
                                    Picasso.get().load(userImage).placeholder(R.drawable.ph_user).resize(300, 300).onlyScaleDown().into(holder.userImage);
                                }
                            } else {
                                FriendsRef.child(userID).removeValue();
                            }
                        } else {
                            FriendsRef.child(userID).removeValue();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                // Sets the row's fixed visibility before the asynchronous reads below return: only
                // the delete button is shown, and the unread badge is turned on later only for a
                // positive count.
                holder.unreadMessages.setVisibility(View.GONE);
                holder.lockButton.setVisibility(View.GONE);
                holder.chatButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // status is read when tapped, not when bound, so a status change pushed by
                        // the user-record listener applies to rows already on screen.
                        if (status == null) {

                            Intent profileIntent = new Intent(context, ViewProfileActivity.class);
                            profileIntent.putExtra("uid", userID);
                            startActivity(profileIntent);
                        } else {
                            Toast.makeText(activity, "Not allowed due to violation of Our Policy Terms", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting the friend entry makes the live adapter remove this row; the
                        // friend's user record itself is not touched.
                        FriendsRef.child(userID).removeValue();
                    }
                });
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (status == null) {
                            Intent chatIntent = new Intent(context, ChitChatActivity.class);
                            chatIntent.putExtra("uid", userID);
                            // The name comes from the row's TextView, so it is whatever the Users
                            // read has written by the time of the tap.
                            chatIntent.putExtra("name", holder.userName.getText().toString());
                            startActivity(chatIntent);
                        } else {
                            Toast.makeText(activity, "Not allowed due to violation of Our Policy Terms", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Reads the unread badge for this friend; a change to the entry binds the row again.
                // If message_count is absent, the visibility set above is left unchanged.
                FriendsRef.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            if (dataSnapshot.hasChildren()) {
                                if (dataSnapshot.hasChild("message_count")) {
                                    // Firebase returns whole numbers as Long, hence the cast. For
                                    // example, a count of 3 shows "You've 3 new message(s).",
                                    // while 0 hides the badge.
                                    long count = (long) dataSnapshot.child("message_count").getValue();
                                    final int total = ((int) count);
                                    if (count > 0) {
                                        holder.unreadMessages.setVisibility(View.VISIBLE);
                                        holder.unreadMessages.setText("You've " + total + " new message(s).");
                                    } else {
                                        holder.unreadMessages.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            @NonNull
            @Override
            public FriendsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_request_item, parent, false);
                return new FriendsViewHolder(view);
            }
        };
        // Pool size 0 for view type 0 means no holder is kept for reuse, so rows leaving the
        // 30-item view cache get a fresh holder and a full bind instead of a recycled one.
        recyclerFriends.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerFriends.setAdapter(friendsRecyclerAdapter);
        recyclerFriends.setItemViewCacheSize(30);
        // The query is only read from this point on; rows appear as Firebase delivers the friend
        // entries.
        friendsRecyclerAdapter.startListening();
    }

    /**
     * Holds the views of one user_request_item row; sentTime and userOnlineStatus are looked up
     * but not set by this fragment's binding.
     */
    public static class FriendsViewHolder extends RecyclerView.ViewHolder {

        TextView userName, gender, sentTime;
        ImageView userImage, userOnlineStatus, deleteButton, lockButton, chatButton;
        TextView unreadMessages;
        View mView;

        public FriendsViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            userName = itemView.findViewById(R.id.user_name);
            userOnlineStatus = itemView.findViewById(R.id.user_online_status);
            userImage = itemView.findViewById(R.id.user_image);
            gender = itemView.findViewById(R.id.gender);
            sentTime = itemView.findViewById(R.id.time);
            lockButton = itemView.findViewById(R.id.lock_button);
            chatButton = itemView.findViewById(R.id.chat_button);
            deleteButton = itemView.findViewById(R.id.delete_button);
            unreadMessages = itemView.findViewById(R.id.unread_messages);
            // Starts hidden so the badge stays hidden until a bind finds a positive message_count.
            unreadMessages.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);

        }
    }
}
