/*
 * Shows the signed-in user's incoming friend requests as a live list read from their uid under
 * "Received_Requests", joining each entry with the sender's record under "Users" to fill in name,
 * gender/age/location, photo and last-seen text. onCreateView resolves the uid, the RecyclerView
 * and both database references, and onStart must run next: it marks the user online and builds and
 * starts a fresh adapter, which onStop stops. onPause saves the list's scroll state into a static
 * bundle and onResume reapplies it after a short delay. DateTimeDifference turns two millisecond
 * timestamps into the "N units ago" text used for both the request time and the last-seen time.
 */
package com.fenvino.chitchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class RequestsFragment extends Fragment {

    private View FragmentView;
    private LinearLayoutManager linearLayoutManager;
    private DatabaseReference ReceivedRequestsRef, UsersRef;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private String currentUserID, UserID;

    private InterstitialAd mInterstitialAd;

    private RecyclerView recyclerReceivedRequests;
    private FirebaseRecyclerAdapter<FriendRequest, RequestsViewHolder> receivedRequestsRecyclerAdapter;

    private Context context;

    private final String KEY_RECYCLER_STATE = "received_requests_recycler_state";
    /**
     * Static, so the saved scroll state belongs to the class rather than one fragment object and
     * is still there when a new instance resumes.
     */
    private static Bundle mBundleRecyclerViewState;
    private Parcelable mListState = null;

    public RequestsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FragmentView = inflater.inflate(R.layout.fragment_requests, container, false);

        context = getContext();

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Precondition: a user must be signed in, since getUid is called directly on the result of
        // getCurrentUser.
        currentUserID = currentUser.getUid();

        recyclerReceivedRequests = FragmentView.findViewById(R.id.recycler_received_requests);
        linearLayoutManager = new LinearLayoutManager(context);
        recyclerReceivedRequests.setLayoutManager(linearLayoutManager);

        // Scoped to the current user; the removals below address its children by the sender's uid,
        // so entries are keyed by sender.
        ReceivedRequestsRef = FirebaseDatabase.getInstance().getReference().child("Received_Requests").child(currentUserID);
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The status write is skipped when no uid was resolved.
        if(currentUserID != null) {
            updateUserStatus("online");
        }
        // A new adapter is built on every start, paired with stopListening in onStop.
        RetrieveAllReceivedRequests();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Relies on onStart having run, since that is where the adapter is created.
        receivedRequestsRecyclerAdapter.stopListening();
    }

    private void updateUserStatus(String state) {
        // Epoch milliseconds, the same unit DateTimeDifference expects when this value is later
        // read back as lastOnline.
        long saveCurrentTime = (new Date().getTime());
        UsersRef.child(currentUserID).child("userState").setValue(state);
        UsersRef.child(currentUserID).child("lastOnline").setValue(saveCurrentTime);
    }

    private void RetrieveAllReceivedRequests() {
        // Maps every child of the user's request node to a FriendRequest, one row per child.
        FirebaseRecyclerOptions options =
                new FirebaseRecyclerOptions.Builder<FriendRequest>()
                        .setQuery(ReceivedRequestsRef, FriendRequest.class)
                        .build();

        receivedRequestsRecyclerAdapter = new FirebaseRecyclerAdapter<FriendRequest, RequestsViewHolder>(options)
        {
            @Override
            protected void onBindViewHolder(@NonNull final RequestsViewHolder viewHolder, int position, @NonNull FriendRequest friendRequest) {
                final String userID = friendRequest.getUid();
                long time = friendRequest.getTime();

                long present = (new Date().getTime());
                // For example, a request sent 2 h 10 min ago gives "2 hours ago", shown as
                // "Received 2 hours ago".
                String dateTimeDifference = DateTimeDifference(time, present);
                // Null means under one second, or a request time later than the device clock,
                // since every unit is then zero or negative.
                if (dateTimeDifference == null) {
                    viewHolder.sentTime.setText("Received now");
                } else {
                    viewHolder.sentTime.setText("Received " + dateTimeDifference);
                }

                if (userID != null) {
                    DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
                    if (userRef != null) {
                        // Read once per bind, so no listener stays behind.
                        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()) {
                                    if (dataSnapshot.hasChild("name")) {
                                        String name = dataSnapshot.child("name").getValue().toString();
                                        viewHolder.userName.setText(name);
                                    }
                                    if (dataSnapshot.hasChild("gender")) {
                                        String gen = dataSnapshot.child("gender").getValue().toString();
                                        viewHolder.gender.setText(gen);
                                        // The gender text is only widened when both age and
                                        // location exist, e.g. "F, 30 Years, " followed by the
                                        // location value; otherwise it stays the bare gender.
                                        if (dataSnapshot.hasChild("age") && dataSnapshot.hasChild("location")) {
                                            String age = dataSnapshot.child("age").getValue().toString();
                                            String location = dataSnapshot.child("location").getValue().toString();
                                            viewHolder.gender.setText(gen + ", " + age + " Years, " + location);
                                        }
                                    }
                                    if (dataSnapshot.hasChild("image")) {
                                        final String image = dataSnapshot.child("image").getValue().toString();
                                        // The placeholder shows while loading, and onlyScaleDown
                                        // keeps images smaller than 150x150 from being enlarged.
                                        Picasso.get().load(image).placeholder(R.drawable.ph_user).resize(150, 150).onlyScaleDown().into(viewHolder.userImage);
                                    }
                                    if (dataSnapshot.hasChild("lastOnline")) {
                                        // Integral numbers come back from the database as Long,
                                        // hence the cast before unboxing.
                                        long lastOnlineTime = (Long) dataSnapshot.child("lastOnline").getValue();
                                        long currentTime = (new Date().getTime());
                                        String dateTimeDifference = DateTimeDifference(lastOnlineTime, currentTime);
                                        // Same null rule as for the request time: under a second
                                        // apart reads as "now".
                                        if (dateTimeDifference == null) {
                                            viewHolder.lastOnline.setText("now");
                                        } else {
                                            viewHolder.lastOnline.setText("Last Seen " + dateTimeDifference);
                                        }
                                    }
                                } else {
                                    // The sender no longer exists, drop the stale request
                                    ReceivedRequestsRef.child(userID).removeValue();
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    } else {
                        ReceivedRequestsRef.child(userID).removeValue();
                    }
                    // The photo and the whole row both open the sender's profile, passing the uid
                    // under the "uid" extra.
                    viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent profileIntent = new Intent(context, ViewProfileActivity.class);
                            profileIntent.putExtra("uid", userID);
                            startActivity(profileIntent);
                        }
                    });
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent profileIntent = new Intent(context, ViewProfileActivity.class);
                            profileIntent.putExtra("uid", userID);
                            startActivity(profileIntent);
                        }
                    });
                } else {
                    // A request with no uid is collapsed to zero size and zero margins rather than
                    // removed, so adapter positions still line up with the children under the
                    // request node.
                    viewHolder.itemView.setVisibility(View.GONE);
                    RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    param.setMargins(0,0,0,0);
                    param.height = 0;
                    param.width = 0;
                    viewHolder.itemView.setLayoutParams(param);
                }
            }

            @NonNull
            @Override
            public RequestsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_request_item, viewGroup, false);
                return new RequestsViewHolder(view);
            }
        };
        // The adapter uses the default view type 0; a pool size of 0 means no holder is reused
        // from the pool, so a collapsed row or one filled by an earlier async read is not handed
        // to another request.
        recyclerReceivedRequests.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerReceivedRequests.setAdapter(receivedRequestsRecyclerAdapter);
        // Keeps up to 200 off-screen rows bound, so scrolling back does not rebind them and repeat
        // the per-row user read.
        recyclerReceivedRequests.setItemViewCacheSize(200);
        // Attaches the database listener; rows appear and update as the request node changes.
        receivedRequestsRecyclerAdapter.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A fresh bundle on every pause, so only the latest scroll state is kept.
        mBundleRecyclerViewState = new Bundle();
        // The LinearLayoutManager's state carries the scroll position that onResume reapplies.
        mListState = recyclerReceivedRequests.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, mListState);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mBundleRecyclerViewState != null) {
            // Posted 50 ms later, after onStart has attached the new adapter, so rows have a
            // chance to arrive before the saved position is applied.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                    recyclerReceivedRequests.getLayoutManager().onRestoreInstanceState(mListState);
                }
            }, 50);
        }

    }

    /**
     * Holds the row views of user_request_item; the lock button is hidden in every request row.
     */
    public static class RequestsViewHolder extends RecyclerView.ViewHolder {
        TextView userName, gender, lastOnline, sentTime;
        ImageView userOnlineStatus, userImage, lockButton;

        public RequestsViewHolder(@NonNull View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.user_name);
            userOnlineStatus = itemView.findViewById(R.id.user_online_status);
            userImage = itemView.findViewById(R.id.user_image);
            gender = itemView.findViewById(R.id.gender);
            lastOnline = itemView.findViewById(R.id.last_online);
            sentTime = itemView.findViewById(R.id.time);
            lockButton = itemView.findViewById(R.id.lock_button);
            lockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Breaks the gap into units using a 30-day month and a 360-day year, and returns only the
     * largest non-zero one. Example: 90,000,000 ms gives 0 years, 0 months, 1 day (86,400,000),
     * then 1 hour, so the result is "1 day ago". 45 days gives 1 month (2,592,000,000 ms), so the
     * result is "1 month ago".
     */
    private String DateTimeDifference(long time1, long time2) {
        long diff = time2 - time1;
        // The 1000L makes the nested product a long. 30 days alone is 2,592,000,000 ms, which is
        // more than an int can hold.
        long diffYears = diff / (12 * (30 * (24 * 60 * 60 * 1000L)));
        // Each remainder step strips the unit just counted, so the smaller units only hold what is
        // left over.
        diff %= (12 * (30 * (24 * 60 * 60 * 1000L)));
        long diffMonth = diff / (30 * (24 * 60 * 60 * 1000L));
        diff %= (30 * (24 * 60 * 60 * 1000L));
        long diffDays = diff / (24 * 60 * 60 * 1000L);
        diff %= (24 * 60 * 60 * 1000L);
        long diffHours = diff / (60 * 60 * 1000L);
        diff %= (60 * 60 * 1000L);
        long diffMin = diff / (60 * 1000L);
        diff %= (60 * 1000L);
        long diffSec = diff / 1000;

        // Only the first non-zero unit from years down to seconds is reported, with the singular
        // form used when it equals 1.
        if(diffYears >= 1){
            if(diffYears > 1){
                return (String.valueOf(diffYears)+" years ago");
            } else if (diffYears == 1){
                return (String.valueOf(diffYears)+" year ago");
            }
        } else if (diffMonth >= 1 && diffYears < 1) {
            if(diffMonth > 1){
                return (String.valueOf(diffMonth)+" months ago");
            } else if (diffMonth == 1){
                return (String.valueOf(diffMonth)+" month ago");
            }
        } else if (diffDays >= 1 && diffMonth < 1) {
            if(diffDays > 1){
                return (String.valueOf(diffDays)+" days ago");
            } else if (diffDays == 1){
                return (String.valueOf(diffDays)+" day ago");
            }
        } else if (diffHours >= 1 && diffDays < 1) {
            if(diffHours > 1){
                return (String.valueOf(diffHours)+" hours ago");
            } else if (diffHours == 1){
                return (String.valueOf(diffHours)+" hour ago");
            }
        } else if (diffMin >= 1 && diffHours < 1) {
            if(diffMin > 1){
                return (String.valueOf(diffMin)+" minutes ago");
            } else if (diffMin == 1){
                return (String.valueOf(diffMin)+" minute ago");
            }
        } else if (diffSec >= 1 && diffMin < 1) {
            if(diffSec > 1){
                return (String.valueOf(diffSec)+" seconds ago");
            } else if (diffSec == 1){
                return (String.valueOf(diffSec)+" second ago");
            }
        }
        // Reached when the gap is under one second or negative; callers turn this into "now"
        // wording.
        return null;
    }

}
