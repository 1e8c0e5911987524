/*
 * Lists up to 100 user records from the database's Users node in a swipe-refreshable list, with
 * the most recent lastSeen at the top, and lets the signed-in user open a chat or a profile view
 * from each row. onCreateView wires the views and the gender filter buttons, stamps the user's own
 * lastSeen, and keeps a listener on the user's own record so status stays current. It then calls
 * RetrieveAllUsers, which builds a fresh FirebaseRecyclerAdapter on each filter change or refresh
 * after stopping the previous one. Each bound row collapses itself when filtered out or when it is
 * the current user, and two reads decide whether taps on it are refused as blocked.
 */
package com.fenvino.chitchat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class ProfilesFragment extends Fragment {
    private Context context;
    private View FragmentView;
    private RecyclerView recyclerUsers;
    private SwipeRefreshLayout mSwipe;
    private LinearLayoutManager linearLayoutManager;
    private DatabaseReference UsersRef, RootRef;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    /**
     * filterString is read inside onBindViewHolder, so a change only reaches the list when
     * RetrieveAllUsers rebuilds and rebinds it.
     */
    private String currentUserID, filterString;
    private TextView fMale, fFemale, fAll;
    private FirebaseRecyclerAdapter<UserProfile, UsersViewHolder> usersRecyclerAdapter;
    private ImageView clearButton;
    private EditText searchText;
    private RelativeLayout searchBar;
    private ProgressDialog loadingBar;
    /**
     * status is non-null whenever the current user's own record has a status child, and any
     * non-null value makes both row tap handlers refuse with the policy message.
     */
    private String status, verifiedProfile;
    private long msgLimit;
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "profiles_recycler_state";
    private Parcelable mListState = null;
    /**
     * Compared against currentUserID only in the profile-image tap handler.
     */
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";
    /**
     * Kept in a field so that onDestroyView detaches the same listener instance that onCreateView
     * registered.
     */
    private ValueEventListener statusListener;

    public ProfilesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentView = inflater.inflate(R.layout.fragment_profiles, container, false);
        context = getContext();

        // currentUserID stays null when nobody is signed in, and later lines pass it to child(),
        // so this screen relies on a signed-in user.
        mAuth = FirebaseAuth.getInstance();
        if (mAuth != null) {
            currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                currentUserID = currentUser.getUid();
            }
        }
        loadingBar = new ProgressDialog(this.context);
        recyclerUsers = FragmentView.findViewById(R.id.recycler_users);
        linearLayoutManager = new LinearLayoutManager(context);
        // The query delivers records in ascending lastSeen order, and reversing the layout places
        // the last adapter item, the most recent lastSeen, at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerUsers.setLayoutManager(linearLayoutManager);
        mSwipe = FragmentView.findViewById(R.id.swipe_container);
        fMale = FragmentView.findViewById(R.id.filter_male);
        fFemale = FragmentView.findViewById(R.id.filter_female);
        fAll = FragmentView.findViewById(R.id.filter_all);
        fMale.setTextColor(getContext().getColor(R.color.white));
        fFemale.setTextColor(getContext().getColor(R.color.white));
        fAll.setTextColor(getContext().getColor(R.color.yellow));
        // Starts in the same state as tapping All, with All highlighted and no gender collapsed.
        filterString = "All";

        // filterString holds the gender that gets hidden from the list
        fMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMale.setTextColor(getContext().getColor(R.color.yellow));
                fFemale.setTextColor(getContext().getColor(R.color.white));
                fAll.setTextColor(getContext().getColor(R.color.white));
                // Tapping Male stores "Female", so rows whose gender is exactly "Female" collapse
                // and the others stay visible.
                filterString = "Female";
                RetrieveAllUsers();
            }
        });

        fFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMale.setTextColor(getContext().getColor(R.color.white));
                fFemale.setTextColor(getContext().getColor(R.color.yellow));
                fAll.setTextColor(getContext().getColor(R.color.white));
                // Tapping Female stores "Male", the mirror of the Male button.
                filterString = "Male";
                RetrieveAllUsers();
            }
        });

        fAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fMale.setTextColor(getContext().getColor(R.color.white));
                fFemale.setTextColor(getContext().getColor(R.color.white));
                fAll.setTextColor(getContext().getColor(R.color.yellow));
                filterString = "All";
                RetrieveAllUsers();
            }
        });

        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh rebuilds the adapter, and the spinner is cleared right away instead
                // of waiting for the new data to arrive.
                RetrieveAllUsers();
                if (mSwipe.isRefreshing())
                    mSwipe.setRefreshing(false);
            }
        });
        RootRef = FirebaseDatabase.getInstance().getReference();
        UsersRef = RootRef.child("Users");
        // Writes the current time in epoch milliseconds as the user's own lastSeen before the list
        // query runs, so the user's own record carries a current lastSeen.
        UsersRef.child(currentUserID).child("lastSeen").setValue(new Date().getTime());
        statusListener = UsersRef.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Re-evaluated on every change to the user's record, so removing the status child
                // sets status back to null and makes rows tappable again.
                status = dataSnapshot.hasChild("status") ? dataSnapshot.child("status").getValue().toString() : null;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        RetrieveAllUsers();

        return FragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both the listener and the adapter are created in onCreateView, so this teardown relies
        // on onCreateView having run.
        UsersRef.child(currentUserID).removeEventListener(statusListener);
        usersRecyclerAdapter.stopListening();
    }

    private void RetrieveAllUsers() {
        // the adapter being replaced stops listening
        if (usersRecyclerAdapter != null)
            usersRecyclerAdapter.stopListening();
        // limitToLast(100) on the lastSeen ordering keeps the 100 records with the largest
        // lastSeen values. Records with no lastSeen sort first under orderByChild, so they are the
        // first to drop out once more than 100 records exist.
        Query sortQuery = UsersRef.orderByChild("lastSeen").limitToLast(100);
        FirebaseRecyclerOptions<UserProfile> options =
                new FirebaseRecyclerOptions.Builder<UserProfile>()
                        .setQuery(sortQuery, UserProfile.class)
                        .build();
        usersRecyclerAdapter =
                new FirebaseRecyclerAdapter<UserProfile, UsersViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull final UsersViewHolder holder, final int position, @NonNull final UserProfile model) {
                        // A record with no uid is deleted in the else branch, and one with a uid
                        // but no name is deleted a few lines below; the query then drops it and
                        // the adapter updates.
                        if (model.getUid() != null) {
                            final String userID = model.getUid();
                            final String key = getRef(position).getKey();
                            if (model.getName() != null) {
                                holder.userName.setText(model.getName());
                            } else
                                UsersRef.child(key).removeValue();
                            // The badge appears whenever verified_profile has any value at all,
                            // whatever that value is.
                            if (model.getVerified_profile() != null)
                                holder.verified.setVisibility(View.VISIBLE);
                            else
                                holder.verified.setVisibility(View.GONE);
                            if (!filterString.equals("All")) {
                                if (model.getGender() != null) {
                                    if (model.getGender().equals(filterString)) {
                                        // GONE alone is not enough here, so width, height and
                                        // margins are also set to zero to collapse the row to no
                                        // space. No branch restores visibility or size if this
                                        // holder is bound again.
                                        holder.itemView.setVisibility(View.GONE);
                                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                                        params.setMargins(0, 0, 0, 0);
                                        params.height = 0;
                                        params.width = 0;
                                        holder.itemView.setLayoutParams(params);
                                    }
                                }
                            }
                            // Age and location are filled only when gender is present, so a row
                            // without gender keeps whatever text the layout inflated with.
                            if (model.getGender() != null) {
                                holder.userGender.setText(model.getGender().toString() + ", ");
                                if (model.getAge() != null) {
                                    holder.userAge.setText(model.getAge().toString() + " years, ");
                                }
                                if (model.getLocation() != null) {
                                    holder.userLocation.setText(model.getLocation().toString());
                                }
                            }
                            // The current user's own row is collapsed the same way as a filtered
                            // row.
                            if (userID.equals(currentUserID)) {
                                holder.itemView.setVisibility(View.GONE);
                                RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                                param.setMargins(0, 0, 0, 0);
                                param.height = 0;
                                param.width = 0;
                                holder.itemView.setLayoutParams(param);
                            }
                            if (model.getImage() != null) {
                                // onlyScaleDown leaves images smaller than 300x300 at their size
                                // and scales larger ones down; ph_user shows until loading
                                // finishes.
                                Picasso.get().load(model.getImage().toString()).placeholder(R.drawable.ph_user).resize(300, 300).onlyScaleDown().into(holder.userImage);
                            }

                            // The row counts as blocked in either direction: the other user has
                            // blocked the current user, or the current user has blocked the other
                            // user. The reads are one-shot and asynchronous, so blocked stays
                            // false until they return, and nothing here ever resets it to false.
                            DatabaseReference blockedRef = UsersRef.child(userID).child("blocked").child(currentUserID);
                            if (blockedRef != null)
                                blockedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists())
                                            holder.blocked = true;
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            DatabaseReference blockedActiveRef = UsersRef.child(currentUserID).child("blocked").child(userID);
                            if (blockedActiveRef != null)
                                blockedActiveRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists())
                                            holder.blocked = true;
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });

                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A chat opens only when the viewer has no status and the row
                                    // is not blocked. The uid and the name shown in the row are
                                    // passed to ChitChatActivity.
                                    if (status == null) {
                                        if (!holder.blocked) {
                                            Intent profileIntent = new Intent(context, ChitChatActivity.class);
                                            profileIntent.putExtra("uid", userID);
                                            profileIntent.putExtra("name", holder.userName.getText().toString());
                                            startActivity(profileIntent);
                                        } else
                                            Toast.makeText(context, "Not Allowed.", Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(context, "Not Allowed due to violation of Policy Terms.", Toast.LENGTH_SHORT).show();
                                }
                            });

                            holder.userImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (status == null) {
                                        // the admin may open blocked profiles
                                        if (!(holder.blocked && !currentUserID.equals(AdminID))) {
                                            Intent profileIntent = new Intent(context, ViewProfileActivity.class);
                                            profileIntent.putExtra("uid", userID);
                                            startActivity(profileIntent);
                                        } else
                                            Toast.makeText(context, "Not Allowed.", Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(context, "Not Allowed due to violation of Policy Terms.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // A record with no uid cannot be shown or opened, so it is removed
                            // from Users here.
                            final String key = getRef(position).getKey();
                            UsersRef.child(key).removeValue();
                        }
                    }

                    @NonNull
                    @Override
                    public UsersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_item, parent, false);
                        return new UsersViewHolder(view);
                    }
                };
        // The adapter overrides no view type, so 0 is its only type. A pool size of zero discards
        // holders instead of reusing them, so a collapsed or blocked holder is never rebound to
        // another user. The cache of 300 is larger than the 100-record limit, which keeps
        // scrolled-off rows by position.
        recyclerUsers.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerUsers.setAdapter(usersRecyclerAdapter);
        recyclerUsers.setItemViewCacheSize(300);
        // Loading starts only here, after the adapter is attached, and the previous adapter was
        // already stopped at the top of this method.
        usersRecyclerAdapter.startListening();
    }

    /**
     * Splits endDate minus startDate into 360-day years, 30-day months, days, hours, minutes and
     * seconds, and returns only the largest unit that is at least 1, in singular form when it
     * equals 1. For example, 90,061,000 ms gives days 1 and returns "1 day ago". A gap under one
     * second, or a negative gap, returns null.
     */
    private String DateTimeDifference(long startDate, long endDate) {
        long difference = endDate - startDate;
        // years of 360 days and months of 30 days
        long years = difference / 31104000000L;
        // Example: a 400-day gap gives years 1 with 40 days left, so months is 1, but the result
        // is "1 year ago".
        long remainder = difference % 31104000000L;
        long months = remainder / 2592000000L;
        remainder = remainder % 2592000000L;
        long days = remainder / DateUtils.DAY_IN_MILLIS;
        remainder = remainder % DateUtils.DAY_IN_MILLIS;
        long hours = remainder / DateUtils.HOUR_IN_MILLIS;
        remainder = remainder % DateUtils.HOUR_IN_MILLIS;
        long minutes = remainder / DateUtils.MINUTE_IN_MILLIS;
        long seconds = remainder % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;

        if (years >= 1) {
            if (years > 1) {
                return String.valueOf(years) + " years ago";
            } else if (years == 1) {
                return String.valueOf(years) + " year ago";
            }
        } else if (years < 1 && months >= 1) {
            if (months > 1) {
                return String.valueOf(months) + " months ago";
            } else if (months == 1) {
                return String.valueOf(months) + " month ago";
            }
        } else if (months < 1 && days >= 1) {
            if (days > 1) {
                return String.valueOf(days) + " days ago";
            } else if (days == 1) {
                return String.valueOf(days) + " day ago";
            }
        } else if (days < 1 && hours >= 1) {
            if (hours > 1) {
                return String.valueOf(hours) + " hours ago";
            } else if (hours == 1) {
                return String.valueOf(hours) + " hour ago";
            }
        } else if (hours < 1 && minutes >= 1) {
            if (minutes > 1) {
                return String.valueOf(minutes) + " minutes ago";
            } else if (minutes == 1) {
                return String.valueOf(minutes) + " minute ago";
            }
        } else if (minutes < 1 && seconds >= 1) {
            if (seconds > 1) {
                return String.valueOf(seconds) + " seconds ago";
            } else if (seconds == 1) {
                return String.valueOf(seconds) + " second ago";
            }
        }
        return null;
    }

    /**
     * Returns how long remains until 24 hours have passed since startDate, naming only the largest
     * unit that is at least 1. Example: 3 hours elapsed leaves 21 hours, so the result is "Will be
     * removed after 21 hours". Once 24 hours or more have elapsed, difference is zero or negative,
     * every branch fails and the result is null.
     */
    private String DateTimeDifferenceForDelete(long startDate, long endDate) {
        long elapsed = endDate - startDate;
        // time left until 24 hours have passed since startDate
        long difference = DateUtils.DAY_IN_MILLIS - elapsed;
        long days = difference / DateUtils.DAY_IN_MILLIS;
        long remainder = difference % DateUtils.DAY_IN_MILLIS;
        long hours = remainder / DateUtils.HOUR_IN_MILLIS;
        remainder = remainder % DateUtils.HOUR_IN_MILLIS;
        long minutes = remainder / DateUtils.MINUTE_IN_MILLIS;
        long seconds = remainder % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;

        // The days branch is reached only when elapsed is zero or negative: elapsed 0 gives
        // exactly one day, "Will be removed after 1 day".
        if (days >= 1) {
            if (days > 1) {
                return "Will be removed after " + String.valueOf(days) + " days";
            } else if (days == 1) {
                return "Will be removed after " + String.valueOf(days) + " day";
            }
        } else if (days < 1 && hours >= 1) {
            if (hours > 1) {
                return "Will be removed after " + String.valueOf(hours) + " hours";
            } else if (hours == 1) {
                return "Will be removed after " + String.valueOf(hours) + " hour";
            }
        } else if (hours < 1 && minutes >= 1) {
            if (minutes > 1) {
                return "Will be removed after " + String.valueOf(minutes) + " minutes";
            } else if (minutes == 1) {
                return "Will be removed after " + String.valueOf(minutes) + " minute";
            }
        } else if (minutes < 1 && seconds >= 1) {
            if (seconds > 1) {
                return "Will be removed after " + String.valueOf(seconds) + " seconds";
            } else if (seconds == 1) {
                return "Will be removed after " + String.valueOf(seconds) + " second";
            }
        }
        return null;
    }

    /**
     * Finds the row's views once and hides the verified badge by default, so only onBindViewHolder
     * can show it. The blocked flag starts false and is set to true only by the two reads in
     * onBindViewHolder.
     */
    public static class UsersViewHolder extends RecyclerView.ViewHolder {
        TextView userName, userAge, userGender, userLocation;
        ImageView userImage, verified;
        boolean blocked = false;

        public UsersViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.user_name);
            userImage = itemView.findViewById(R.id.user_image);
            userLocation = itemView.findViewById(R.id.current_location);
            userAge = itemView.findViewById(R.id.age);
            userGender = itemView.findViewById(R.id.gender);
            verified = itemView.findViewById(R.id.best_button);
            verified.setVisibility(View.GONE);
        }
    }
}
