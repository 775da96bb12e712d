/*
 * Builds the home screen: a header, a nickname search with live suggestions, the user's saved
 * player, a favorites list and announcement messages. The saved-player views and the favorites
 * list, adapter and empty panel are static, so refreshYou and refreshFavorites need no instance.
 * They work only after onCreateView has bound those views. Messages come through
 * PlayerApi.fetchWithFallback with this fragment as every listener. The raw answer is kept in
 * lastResponse, so a recreated view reuses it instead of fetching again. Searches and list taps
 * open a player profile on the back stack.
 */
package app.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FriendsAdapter;
import app.adapter.MessageAdapter;
import app.adapter.SearchAdapter;
import app.listener.ConnectionListener;
import app.listener.DeleteListener;
import app.listener.FriendClickListener;
import app.listener.LinkListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;
import app.model.Announcement;
import app.model.FriendModel;
import app.model.ItemsResponse;
import app.model.PlayerApi;
import app.model.PlayerHeader;
import app.model.PlayerItem;
import app.model.UserPrefs;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment
                implements NicknameListener, NoStatsListener, ConnectionListener {
    View rootView;
    EditText searchInput;
    /**
     * Filled in place by the live search and cleared by clearSearch. SearchAdapter is given this
     * list, so each change is followed by notifyDataSetChanged.
     */
    List<PlayerItem> searchResults = new ArrayList<PlayerItem>();
    RecyclerView.Adapter searchAdapter = null;
    /**
     * These static views are reassigned by every onCreateView, so the static refresh methods
     * always act on the most recently built home view.
     */
    static View youLayout;
    /**
     * refreshFavorites clears and refills this list in place rather than replacing it, since
     * favoritesAdapter was given this object.
     */
    static ArrayList<FriendModel> favorites = new ArrayList<>();
    static FriendsAdapter favoritesAdapter = null;
    MessageAdapter messagesAdapter = null;
    static RelativeLayout noFavoriteLayout;
    static RelativeLayout noYouLayout;
    static TextView youNickname;
    static ImageView youFlag;
    static ImageView youAvatar;
    ArrayList<Announcement> messages = new ArrayList<Announcement>();
    /**
     * Raw JSON of the last message answer. It stays empty until an answer arrives, and while
     * empty, onCreateView fetches.
     */
    private String lastResponse = "";

    /**
     * In this file, key is either "nickname" or "player_id" and tells the profile how to read
     * value. The profile goes on the back stack, so pressing back returns here.
     */
    static void openPlayer(String key, String value) {
        PlayerProfileFragment playerProfile = PlayerProfileFragment.newInstance(key, value);
        MainActivity.showFragmentWithBackStack(playerProfile);
    }
    /**
     * Emptying the text triggers onTextChanged with length 0, which returns before any request is
     * sent. The old suggestions are then cleared.
     */
    private void clearSearch() {
        searchInput.setText("");
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
    }
    /**
     * Needs onCreateView to have set favoritesAdapter and noFavoriteLayout. The list is reloaded
     * from UserPrefs, and both branches notify the adapter; they differ only in whether the empty
     * panel is shown.
     */
    public static void refreshFavorites() {
        favorites.clear();
        favorites.addAll(UserPrefs.getFavorites());
        if (favorites.size() > 0) {
            favoritesAdapter.notifyDataSetChanged();
            noFavoriteLayout.setVisibility(View.GONE);
        } else {
            favoritesAdapter.notifyDataSetChanged();
            noFavoriteLayout.setVisibility(View.VISIBLE);
        }
    }
    public static void refreshYou() {
        final FriendModel you = UserPrefs.getYou();
        // A null saved player shows the empty panel instead of the player row.
        if (you != null) {
            youLayout.setVisibility(View.VISIBLE);
            noYouLayout.setVisibility(View.GONE);
            youNickname.setText(you.getNickname());
            try {
                // The flag comes from a bundled asset named by the lowercased country code. Any
                // exception here, such as from a null country, is only logged, so the avatar still
                // loads.
                Glide.with(MainActivity.getAppContext()).load(Uri.parse("file:///android_asset/flags/" + you.getCountry().toLowerCase() + ".png")).into(youFlag);
            } catch (Exception ex) {
                Log.v("glide", ex.toString());
            }
            try {
                // An empty avatar shows the bundled round default. Otherwise the URL passed
                // through PlayerApi.checkImageUrl is circle-cropped, with the default as
                // placeholder. Any exception, such as from a null avatar, falls back to the
                // default.
                if (you.getAvatar().equals(""))
                    Glide.with(MainActivity.getAppContext()).load(R.drawable.no_avatar_round)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(youAvatar);
                else
                    Glide.with(MainActivity.getAppContext()).load(PlayerApi.checkImageUrl(you.getAvatar()))
                            .placeholder(R.drawable.no_avatar_round)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(youAvatar);
            } catch (Exception ex) {
                Log.v("glide", ex.toString());
                Glide.with(MainActivity.getAppContext()).load(R.drawable.no_avatar_round)
                        .placeholder(R.drawable.no_avatar_round)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(youAvatar);
            }
            // The listener captures the player from this refresh, so a tap opens that id until
            // refreshYou runs again.
            youLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPlayer("player_id", you.getPlayerId());
                }
            });
        } else {
            youLayout.setVisibility(View.GONE);
            noYouLayout.setVisibility(View.VISIBLE);
        }
    }
    public HomeFragment() {
        // Required empty public constructor
    }
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v("result9", "resume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        PlayerHeader header = new PlayerHeader((TextView) rootView.findViewById(R.id.title),
                (TextView) rootView.findViewById(R.id.subTitle),
                (ImageView) rootView.findViewById(R.id.logo));
        // The title is fixed, and the empty subtitle hides the subtitle view.
        header.setHeader("F Stats", "");
        searchInput = (EditText) rootView.findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editTextView, int actionId, KeyEvent event) {
                // Only the search action is handled. Text shorter than 2 characters is swallowed
                // by returning true, and other actions return false so they get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (editTextView.getText().toString().length() < 2)
                        return true;
                    openPlayer("nickname", editTextView.getText().toString());
                    clearSearch();
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the keyboard once the search input loses focus.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
            }
        });
        ImageView searchButton = rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same 2-character minimum as the keyboard search action.
                if (searchInput.getText().toString().length() < 2)
                    return;
                openPlayer("nickname", searchInput.getText().toString());
                clearSearch();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Live search starts at two characters and asks for at most five players. Each
                // keystroke sends its own request; an answer is shown only while its text is still
                // the one typed.
                if (charSequence.length() < 2)
                    return;
                // The text is captured so it can be compared when the answer arrives. Example:
                // typing "ab" then "abc" sends two requests. If the "ab" answer comes last, the
                // input no longer equals "ab", so that answer is dropped.
                final String nickname = charSequence.toString();
                // The nickname is URL-encoded with Uri.encode before it goes into the query.
                PlayerApi.fetchJson("https://open.faceit.com/data/v4/search/players?nickname=" + Uri.encode(nickname) + "&offset=0&limit=5",
                        new NicknameListener() {
                            @Override
                            public void onResponse(String response) {
                                Gson gson = new Gson();
                                try {
                                    ItemsResponse itemsResponse = gson.fromJson(response, ItemsResponse.class);
                                    // Null items or a parse failure leave the previous suggestions
                                    // in place.
                                    if (itemsResponse.getItems() != null && nickname.equals(searchInput.getText().toString())) {
                                        searchResults.clear();
                                        searchResults.addAll(itemsResponse.getItems());
                                        searchAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        });
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        RecyclerView searchRecycler = (RecyclerView) rootView.findViewById(R.id.search_recycler);
        searchRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // Picking a suggestion opens that player by id and empties the search.
        searchAdapter = new SearchAdapter(searchResults, new FriendClickListener() {
            @Override
            public void onFriendClick(String playerId) {
                openPlayer("player_id", playerId);
                clearSearch();
            }
        });
        searchRecycler.setAdapter(searchAdapter);

        // These static views must be bound before refreshYou below uses them.
        youLayout = rootView.findViewById(R.id.youLayout);
        noYouLayout = rootView.findViewById(R.id.no_you);
        youNickname = rootView.findViewById(R.id.nickname);
        youFlag = rootView.findViewById(R.id.flag);
        youAvatar = rootView.findViewById(R.id.avatar);

        RecyclerView favoritesRecycler = (RecyclerView) rootView.findViewById(R.id.favorites_recycler);
        favoritesRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        favoritesAdapter = new FriendsAdapter(favorites, new FriendClickListener() {
            @Override
            public void onFriendClick(String playerId) {
                openPlayer("player_id", playerId);
            }
        });
        favoritesRecycler.setAdapter(favoritesAdapter);

        noFavoriteLayout = rootView.findViewById(R.id.no_favorite);
        ImageView settingsBtn = rootView.findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.showFragmentWithBackStack(SettingsFragment.newInstance());
            }
        });

        refreshYou();

        // A stored flag marks the first open. It is cleared with commit, which writes
        // synchronously, and legacy favorites are imported once. The list is refreshed here only
        // when that import returns false, and on every later open.
        SharedPreferences sp = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        if (sp.getBoolean("firstOpen20", true)) {
            SharedPreferences.Editor esp = sp.edit();
            esp.putBoolean("firstOpen20", false);
            esp.commit();
            if (!UserPrefs.importLegacyFavorites())
                refreshFavorites();
        } else
            refreshFavorites();

        // messages belongs to the fragment instance and outlives its view, and onResponse appends
        // to it. Without this clear, a replayed response would duplicate entries.
        messages.clear();
        RecyclerView messagesRecycler = (RecyclerView) rootView.findViewById(R.id.messages_recycler);
        messagesRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        messagesAdapter = new MessageAdapter(messages, new LinkListener() {
            @Override
            public void onLinkClick(String link) {
                // The tapped link is opened by whatever activity handles ACTION_VIEW for that URI.
                Intent linkIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
                startActivity(linkIntent);
            }
        }, new DeleteListener() {
            @Override
            public void onDelete(String messageId) {
                // The hidden id is saved first so onResponse filters it out of later answers. Only
                // the first entry with that id is removed here.
                UserPrefs.setMessageHidden(messageId);
                for (int i = 0; i < messages.size(); i++)
                    if (messages.get(i).getId().equals(messageId)) {
                        messages.remove(i);
                        break;
                    }
                messagesAdapter.notifyDataSetChanged();
            }
        });
        messagesRecycler.setAdapter(messagesAdapter);

        // A recreated view replays the cached answer rather than fetching again.
        if (lastResponse.equals(""))
            loadMessages();
        else {
            onResponse(lastResponse);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onResponse(String response) {
        // Cached before parsing, so even an answer that fails to parse is kept and replayed.
        lastResponse = response;
        Gson gson = new Gson();
        try {
            List<Announcement> messages1 = gson.fromJson(response, new TypeToken<List<Announcement>>() {}.getType());
            // drop messages the user has hidden
            Iterator<Announcement> iterator = messages1.iterator();
            while (iterator.hasNext())
                if (UserPrefs.isMessageHidden(iterator.next().getId()))
                    iterator.remove();
            // Appends to the list; onCreateView clears it first.
            messages.addAll(messages1);
            messagesAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }
    /**
     * No-stats and connection failures for the messages request change nothing on screen.
     */
    @Override
    public void onNoStats() {

    }
    @Override
    public void onConnectionError() {

    }
    void loadMessages() {
        // The query sends a fixed ver value, the device language code and MainActivity.timesOpen.
        String link = "/messages?ver=34&lang=" + Locale.getDefault().getLanguage() + "&timesOpen=" + MainActivity.timesOpen;
        Log.v("result2", link);
        PlayerApi.fetchWithFallback(link, this, this, this);
    }
}
