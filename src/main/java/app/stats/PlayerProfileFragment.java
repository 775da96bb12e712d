/*
 * Loads one player through PlayerApi.fetchWithFallback, using the lookup pair from the fragment
 * arguments, and renders the JSON response. onCreate reads that pair and retains the instance.
 * onCreateView builds the header, menu, state layouts and both adapters, then either requests the
 * player or rebinds the stored response. bindPlayer parses the response into player and fills the
 * header, avatar, flag, link cards and the game and friend lists. It also syncs the favorite and
 * "you" controls with UserPrefs. The loading layout stays up until bindPlayer completes or a
 * callback swaps it for the not-found, no-connection or error layout.
 */
package app.stats;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FriendsAdapter;
import app.adapter.GamesAdapter;
import app.model.FriendModel;
import app.model.GameModel;
import app.model.PlayerApi;
import app.model.PlayerHeader;
import app.model.PlayerModel;
import app.model.UserPrefs;
import app.listener.ConnectionListener;
import app.listener.FriendClickListener;
import app.listener.GameClickListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.bumptech.glide.RequestBuilder;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Loads one player profile and shows it, and acts as the listener for every outcome of
 * PlayerApi.fetchWithFallback. lookupKind is "nickname" or "player_id", and lookupValue holds
 * the matching value.
 */
public class PlayerProfileFragment extends Fragment implements NicknameListener, NoStatsListener, ConnectionListener {

    /**
     * Bundle keys under which newInstance stores the lookup pair and from which onCreate reads it
     * back.
     */
    private static final String ARG_LOOKUP_KIND = "";
    private static final String ARG_LOOKUP_VALUE = "param2";
    private String lookupKind;
    private String lookupValue;
    View rootView;
    /**
     * onCreateView shows loadingLayout and hides the other three. Each failure callback hides
     * loadingLayout and shows its own layout, and a complete bindPlayer hides it.
     */
    RelativeLayout loadingLayout, noConnectionLayout, notFoundLayout, loadingErrorLayout;

    /**
     * All three menu controls start hidden in onCreateView. updateProfileMenu decides on favorite
     * and set-me, and browserButton appears only at the end of a complete bindPlayer.
     */
    MaterialFavoriteButton favoriteButton;
    ImageView setMeButton, browserButton;
    PlayerHeader header;
    // Last player response; bound again when the view is recreated
    private String lastResponse = "";

    /**
     * Backing list handed to GamesAdapter in onCreateView; bindPlayer clears and refills this same
     * list rather than assigning a new one, then notifies the adapter.
     */
    List<GameModel> games = new ArrayList<>();
    RecyclerView.Adapter gamesAdapter = null;

    /**
     * Backing list for FriendsAdapter, refilled in place by bindPlayer the same way as games.
     */
    List<FriendModel> friends = new ArrayList<>();
    RecyclerView.Adapter friendsAdapter = null;

    /**
     * Stays null until bindPlayer parses a response; the dialog, favorite and click listeners that
     * read it are only wired or populated by bindPlayer.
     */
    PlayerModel player = null;

    /**
     * Shared by both dialog buttons, but only the positive one acts. It stores this player as
     * "you", logs the event and reruns updateProfileMenu so the menu and title follow the stored
     * profile.
     */
    DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    UserPrefs.replaceYou(player.toSummary());
                    Bundle params = new Bundle();
                    params.putInt("i", 1);
                    MainActivity.analytics.logEvent("set_you", params);
                    updateProfileMenu();
                    break;

            }
        }
    };

    /**
     * The listener is detached and animations are turned off before setFavorite, so this
     * programmatic state change cannot reach toggleFavorite. Both are restored afterwards. The
     * shown state is whatever UserPrefs.updateExisting returns for this player's summary.
     */
    private void updateFavoriteState() {
        favoriteButton.setAnimateFavorite(false);
        favoriteButton.setAnimateUnfavorite(false);
        favoriteButton.setOnFavoriteChangeListener(null);
        Boolean favorite = UserPrefs.updateExisting(player.toSummary());
        favoriteButton.setFavorite(favorite);
        if (!favorite) {
            Bundle params = new Bundle();
            MainActivity.analytics.logEvent("add_fav", params);
        } else {
            Bundle params = new Bundle();
            MainActivity.analytics.logEvent("remove_fav", params);
        }
        favoriteButton.setOnFavoriteChangeListener(favoriteChangeListener);
        favoriteButton.setAnimateFavorite(true);
        favoriteButton.setAnimateUnfavorite(true);
    }


    /**
     * Each user tap toggles the stored favorite for the current player's summary; the boolean the
     * button passes in is not used.
     */
    MaterialFavoriteButton.OnFavoriteChangeListener favoriteChangeListener = new MaterialFavoriteButton.OnFavoriteChangeListener() {
        @Override
        public void onFavoriteChanged(MaterialFavoriteButton favoriteButton, boolean favorite) {
            UserPrefs.toggleFavorite(player.toSummary());

        }
    };


    /**
     * With no stored "you", or one whose id differs, favorite and set-me are shown under the
     * player_profile title. On a match both are hidden, the title becomes your_profile, and the
     * stored "you" is overwritten with the freshly fetched summary.
     */
    private void updateProfileMenu() {
        if (UserPrefs.getYou() == null || !(UserPrefs.getYou().getPlayerId().equals(player.getPlayerId()))) {
            favoriteButton.setVisibility(View.VISIBLE);
            setMeButton.setVisibility(View.VISIBLE);
            header.setTitle(getString(R.string.player_profile));
        } else {
            favoriteButton.setVisibility(View.GONE);
            setMeButton.setVisibility(View.GONE);
            header.setTitle(getString(R.string.your_profile));
            UserPrefs.setYou(player.toSummary());
        }
    }

    /**
     * No-argument constructor the framework uses when it re-creates the fragment; state arrives
     * through newInstance's arguments instead.
     */
    public PlayerProfileFragment() {

    }

    /**
     * lookupKind, used by requestPlayer, is "nickname" or "player_id", and lookupValue is
     * the nickname or id.
     */
    public static PlayerProfileFragment newInstance(String lookupKind, String lookupValue) {
        PlayerProfileFragment fragment = new PlayerProfileFragment();
        Bundle args = new Bundle();
        // Both values go into the arguments bundle so they survive re-creation of the fragment and
        // reach onCreate.
        args.putString(ARG_LOOKUP_KIND, lookupKind);
        args.putString(ARG_LOOKUP_VALUE, lookupValue);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs each time the view is created. Because the instance is retained, fields such as
     * lastResponse, games and friends outlive the old view, while every view reference and adapter
     * is rebuilt here.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player_profile, container, false);
        header = new PlayerHeader((TextView) rootView.findViewById(R.id.title), (TextView) rootView.findViewById(R.id.subTitle), (ImageView) rootView.findViewById(R.id.logo));
        LinearLayout mainMenu = (LinearLayout) rootView.findViewById(R.id.playerProfileMenu);
        mainMenu.setVisibility(View.VISIBLE);
        favoriteButton = mainMenu.findViewById(R.id.fav);
        setMeButton = mainMenu.findViewById(R.id.me);
        browserButton = mainMenu.findViewById(R.id.browser);
        favoriteButton.setVisibility(View.GONE);
        setMeButton.setVisibility(View.GONE);
        browserButton.setVisibility(View.GONE);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.VISIBLE);
        noConnectionLayout = (RelativeLayout) rootView.findViewById(R.id.no_connection);
        noConnectionLayout.setVisibility(View.GONE);
        notFoundLayout = (RelativeLayout) rootView.findViewById(R.id.not_found);
        notFoundLayout.setVisibility(View.GONE);
        loadingErrorLayout = (RelativeLayout) rootView.findViewById(R.id.loading_error);
        loadingErrorLayout.setVisibility(View.GONE);
        header.setHeader(getString(R.string.loading), "");
        RecyclerView gamesRecycler = (RecyclerView) rootView.findViewById(R.id.games_recycler);
        // Games scroll horizontally; the friends list below uses the default vertical layout.
        gamesRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        gamesAdapter = new GamesAdapter(games, new GameClickListener() {
            @Override
            public void onGameClick(GameModel gameModel) {
                // Opens stats for the tapped game with the current player's id and nickname, shows
                // the "gamestats" interstitial and logs the game's short label.
                MainActivity.showFragmentWithBackStack(StatsFragment.newInstance(gameModel, player.getPlayerId(), player.getNickname()));
                MainActivity.showInterstitialAd("gamestats");
                Bundle params = new Bundle();
                params.putString("game", gameModel.getShortLabel());
                MainActivity.analytics.logEvent("game", params);
            }
        });
        gamesRecycler.setAdapter(gamesAdapter);
        RecyclerView friendsRecycler = (RecyclerView) rootView.findViewById(R.id.friends_recycler);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        friendsAdapter = new FriendsAdapter(friends, new FriendClickListener() {
            @Override
            public void onFriendClick(String s) {
                // A tapped friend opens a new profile fragment on the back stack, looked up by
                // player_id.
                MainActivity.showFragmentWithBackStack(PlayerProfileFragment.newInstance("player_id", s));
            }
        });
        friendsRecycler.setAdapter(friendsAdapter);
        // An empty lastResponse means no response has arrived yet, so the player is requested and the
        // interstitial is shown. Otherwise the stored response is bound again without a new
        // request or ad.
        if (lastResponse.equals("")) {
            requestPlayer(lookupKind, lookupValue);
            MainActivity.showInterstitialAd("profile");
        } else {
            bindPlayer(lastResponse);
        }

        return rootView;
    }

    @Override
    public void onResponse(String s) {
        // The raw response is kept before binding so a recreated view can rebind it in
        // onCreateView without a second request.
        lastResponse = s;
        bindPlayer(s);
    }

    /**
     * Builds the request path from the lookup kind. For example, nickname "a b" gives
     * "/players?nickname=a%20b", and player_id "123" gives "/players/123" with the id appended
     * unencoded. Any other kind leaves plain "/players". This fragment is passed as all three
     * listeners.
     */
    public void requestPlayer(String option, String id) {
        String url = "/players";
        switch (option) {
            case "nickname":
                url += "?nickname=" + Uri.encode(id);
                break;
            case "player_id":
                url += "/" + id;
                break;
        }
        PlayerApi.fetchWithFallback(url, this, this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance is what lets lastResponse and the lists survive activity
        // recreation; without arguments both lookup fields stay null.
        setRetainInstance(true);
        if (getArguments() != null) {
            lookupKind = getArguments().getString(ARG_LOOKUP_KIND);
            lookupValue = getArguments().getString(ARG_LOOKUP_VALUE);
        }

    }

    /**
     * The whole bind runs inside one try. Any exception, from parsing, a null field or a missing
     * view, ends in showLoadingError with the player id if parsing got that far. Views already
     * filled by then keep their values.
     */
    public void bindPlayer(String response) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        try {
            player = gson.fromJson(response, PlayerModel.class);
            TextView nickname = rootView.findViewById(R.id.nickname);
            nickname.setText(player.getNickname());
            Bundle params = new Bundle();
            params.putInt("i", 1);
            params.putString("player_name", player.getNickname());
            MainActivity.analytics.logEvent("get_player", params);
            TextView country = rootView.findViewById(R.id.country);
            // The country code becomes a display name in the device locale through a Locale with
            // an empty language; for example "pl" shows as "Poland" on an English device.
            country.setText(new Locale("", player.getCountry()).getDisplayCountry());
            ImageView avatar = rootView.findViewById(R.id.avatar);
            try {
                RequestBuilder request;
                // An empty avatar loads the no_avatar_round drawable directly. Otherwise the URL
                // from PlayerApi.checkImageUrl is loaded with that drawable attached as well.
                if (player.getAvatar().equals("")) {
                    request = com.bumptech.glide.Glide.with(MainActivity.getAppContext())
                            .load(R.drawable.no_avatar_round);
                    request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                } else {
                    RequestBuilder avatarRequest = com.bumptech.glide.Glide.with(MainActivity.getAppContext())
                            .load(PlayerApi.checkImageUrl(player.getAvatar()))
                            .placeholder(R.drawable.no_avatar_round);
                    avatarRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                    // Only the remote avatar is circle-cropped; the empty-avatar branch loads the
                    // drawable as is.
                    request = avatarRequest.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                }
                request.into(avatar);
            } catch (Exception e) {
                Log.v("glide", e.toString());
                RequestBuilder request = com.bumptech.glide.Glide.with(MainActivity.getAppContext())
                        .load(R.drawable.no_avatar_round)
                        .placeholder(R.drawable.no_avatar_round);
                request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                request.into(avatar);
            }
            ImageView countryImage = rootView.findViewById(R.id.country_image);
            try {
                // The flag comes from a bundled asset named after the country code, e.g. "pl"
                // loads flags/pl.png; a failure is only logged.
                com.bumptech.glide.Glide.with(MainActivity.getAppContext())
                        .load(Uri.parse("file:///android_asset/flags/" + player.getCountry() + ".png"))
                        .into(countryImage);
            } catch (Exception e) {
                Log.v("glide", e.toString());
            }

            header.setSubtitle(player.getNickname());
            // Menu and favorite state are refreshed on every bind, including a rebind from
            // lastResponse after view recreation.
            updateProfileMenu();
            updateFavoriteState();
            setMeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation before storing this player as "you"; both buttons
                    // route to confirmClickListener, which ignores the negative one.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.set_your_profile);
                    builder.setMessage(R.string.set_profile_are_you_sure);
                    builder.setPositiveButton(R.string.yes, confirmClickListener);
                    builder.setNegativeButton(R.string.no, confirmClickListener);
                    builder.show();
                }
            });
            browserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profiles.example/player/" + player.getNickname()));
                    startActivity(intent);
                    Bundle params = new Bundle();
                    MainActivity.analytics.logEvent("sff_profile_button_click", params);
                }
            });
            CardView steamCard = rootView.findViewById(R.id.steam);
            // The Steam card is hidden when steamId64 is empty, and the card below is hidden when
            // the nickname is empty.
            steamCard.setVisibility(player.getSteamId64().equals("") ? View.GONE : View.VISIBLE);
            steamCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://steamcommunity.com/profiles/" + player.getSteamId64()));
                    startActivity(intent);
                    Bundle params = new Bundle();
                    MainActivity.analytics.logEvent("steam_button_click", params);
                }
            });
            CardView faceitCard = rootView.findViewById(R.id.faceit);
            faceitCard.setVisibility(player.getNickname().equals("") ? View.GONE : View.VISIBLE);
            faceitCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile link embeds the device's current language code between the host
                    // and the players path.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.faceit.com/" + Locale.getDefault().getLanguage() + "/players/" + player.getNickname()));
                    startActivity(intent);
                    Bundle params = new Bundle();
                    MainActivity.analytics.logEvent("faceit_button_click", params);
                }
            });
            List<GameModel> games = new ArrayList<>();
            List<GameModel> expired = new ArrayList<>();

            // Games with an empty game player id are listed after the others
            for (GameModel g : player.getGames()) {
                // A null game player id counts as active, so ids "x", "" and null put "x" and null
                // in the main group and only "" in expired.
                if (g.getGamePlayerId() != null && g.getGamePlayerId().equals("")) {
                    expired.add(g);
                } else {
                    games.add(g);
                }
            }

            // Each group is ordered by short label with String.compareTo, which is case-sensitive.
            // For example "Dota" sorts before "csgo" because uppercase letters come first.
            Collections.sort(games, new Comparator<GameModel>() {
                @Override
                public int compare(GameModel g1, GameModel g2) {
                    return g1.getShortLabel().compareTo((g2.getShortLabel()));
                }
            });

            Collections.sort(expired, new Comparator<GameModel>() {
                @Override
                public int compare(GameModel g1, GameModel g2) {
                    return g1.getShortLabel().compareTo((g2.getShortLabel()));
                }
            });

            // Sorted active games come first, then sorted expired ones, in the list the adapter
            // reads.
            this.games.clear();
            this.games.addAll(games);
            this.games.addAll(expired);
            gamesAdapter.notifyDataSetChanged();
            TextView friendsHeader = rootView.findViewById(R.id.friends_header);
            // The count comes from the full friend id list while the rows come from
            // friendsPreview, so the header can show more friends than are listed. The more link
            // opens FriendsFragment with that full count.
            friendsHeader.setText(getString(R.string.friends) + " (" + player.getFriendIds().size() + ")");
            this.friends.clear();
            this.friends.addAll(player.getFriendsPreview());
            friendsAdapter.notifyDataSetChanged();
            RelativeLayout friendsHeaderLayout = rootView.findViewById(R.id.friends_header_rr);
            // An empty preview hides the whole header row, including the more link, so
            // FriendsFragment is reachable only when at least one preview friend exists.
            if (friends.size() == 0) {
                friendsHeaderLayout.setVisibility(View.GONE);
            } else {
                TextView more = rootView.findViewById(R.id.more_friends);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.showFragmentWithBackStack(FriendsFragment.newInstance(player.getPlayerId(), player.getNickname(), player.getFriendIds().size()));

                    }
                });
            }
            // Reached only when every step above succeeded; this is the one path that clears the
            // loading state and reveals the browser button.
            loadingLayout.setVisibility(View.GONE);
            browserButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            showLoadingError(player != null ? player.getPlayerId() : null);
        }
    }


    @Override
    public void onNoStats() {
        // Replaces the loading state with the not-found layout.
        loadingLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the loading state with the error layout and logs the player id, which is null when
     * parsing failed before a player existed.
     */
    public void showLoadingError(String player_id) {
        loadingLayout.setVisibility(View.GONE);
        loadingErrorLayout.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString("player_id", player_id);
        MainActivity.analytics.logEvent("player_profile_fragment_loading_error", params);
    }

    @Override
    public void onConnectionError() {
        // Replaces the loading state with the no-connection layout.
        loadingLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
    }

}
