/*
 * Checks how PlayerApi chooses and keeps its list of API services against StandInServer. init
 * takes the saved list or the three defaults, and then discovery and ping replace, reorder and
 * save that list in the background. For that reason most tests wait on the saved preference, or
 * sleep, before they assert. The fetch tests drive fetchWithFallback through the Outcome recorder
 * to see which service answered and which callback fired. Private members are reached by
 * reflection.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppTestCase;
import app.listener.ConnectionListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.StandInServer;

public class ServicesTest extends AppTestCase {
    /**
     * WAW, NYC and SGP are the defaults, in this order, when nothing is saved. DEAD gets no answer
     * in these tests.
     */
    private static final String WAW = "https://waw1.api-host.example/api/v2";
    private static final String NYC = "https://nyc1.api-host.example/api/v2";
    private static final String SGP = "https://sgp1.api-host.example/api/v2";
    private static final String DEAD = "https://fra1.api-host.example/api/v2";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
    }

    /**
     * Stores the list as the JSON array that PlayerApi reads at init. It is committed
     * synchronously so that init sees it.
     */
    private static void save(String... urls) {
        prefs().edit().putString("services", new Gson().toJson(Arrays.asList(urls))).commit();
    }

    @SuppressWarnings("unchecked")
    private static List<String> services() throws Exception {
        return new ArrayList<>((List<String>) getStatic(PlayerApi.class, "serviceUrls"));
    }

    private static int serviceIndex() throws Exception {
        return (Integer) getStatic(PlayerApi.class, "serviceIndex");
    }

    /** Waits until ping saved a list other than the one given, and the other threads ended. */
    private static void awaitSaved(String before) throws InterruptedException {
        waitUntil(() -> prefs().contains("services") && !prefs().getString("services", "").equals(before));
        // The extra wait lets the discovery and ping threads finish, so they cannot write the list
        // while the next test runs.
        Thread.sleep(700);
    }

    @Test
    public void savedListIsUsedBeforeTheDefaults() throws Exception {
        save(NYC);
        PlayerApi.init(RuntimeEnvironment.getApplication());
        assertEquals(List.of(NYC), services());
        prefs().edit().remove("services").commit();
        PlayerApi.init(RuntimeEnvironment.getApplication());
        assertEquals(List.of(WAW, NYC, SGP), services());
        // With null, equals is always false, so any saved list counts. The background work from
        // both init calls must end before the test does.
        awaitSaved(null);
    }

    @Test
    public void discoveryReplacesTheListAndPingDropsDeadServicesAndSavesTheOrder() throws Exception {
        save(NYC);
        PlayerApi.init(RuntimeEnvironment.getApplication());
        // Passing the current saved JSON waits until ping writes a different one.
        awaitSaved(prefs().getString("services", null));
        List<String> ordered = services();
        // Discovery replaces the single saved entry with all three services. The order among the
        // fast ones may vary, so only membership and size are compared.
        assertEquals(Set.of(WAW, NYC, SGP), new HashSet<>(ordered));
        assertEquals(3, ordered.size());
        // sgp1 answers its ping late: it is not within 20 % of the fastest and stays last
        assertEquals(SGP, ordered.get(2));
        assertEquals(new Gson().toJson(ordered), prefs().getString("services", null));
    }

    @Test
    public void failedDiscoveryAndPingKeepTheList() throws Exception {
        // With the server down, discovery and ping both fail. The finally block restarts the
        // server so that later tests have one.
        StandInServer.stop();
        try {
            save(NYC, SGP);
            PlayerApi.init(RuntimeEnvironment.getApplication());
            // There is no change to the saved value to wait for here, so a fixed sleep gives the
            // background work time to fail.
            Thread.sleep(1500);
            assertEquals(List.of(NYC, SGP), services());
            assertEquals(new Gson().toJson(List.of(NYC, SGP)), prefs().getString("services", null));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void discoveryWithoutAListOfServicesKeepsTheListAndTheAppRunning() throws Exception {
        // Edits the server's answer in place through its private data object. The finally block
        // puts the original array back.
        JsonObject data = (JsonObject) getStatic(StandInServer.class, "data");
        JsonArray services = data.getAsJsonArray("services");
        JsonObject notUrl = new JsonObject();
        notUrl.add("url", services.get(0));
        JsonArray notUrls = new JsonArray();
        notUrls.add(notUrl);
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on background threads are collected here, so the test can require
        // that there are none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // an empty list, then a list of objects where strings belong
            for (JsonArray answer : List.of(new JsonArray(), notUrls)) {
                data.add("services", answer);
                save(NYC, SGP);
                PlayerApi.init(RuntimeEnvironment.getApplication());
                Thread.sleep(1500);
                assertEquals(List.of(NYC, SGP), services());
            }
            assertEquals(List.of(), crashes);
        } finally {
            data.add("services", services);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void weightedShuffleOnlyReordersItsRangeAndLosesNothing() throws Exception {
        Method shuffle = PlayerApi.class.getDeclaredMethod("weightedShuffle", List.class, int.class, int.class);
        shuffle.setAccessible(true);
        for (int run = 0; run < 50; run++) {
            List<PingResult> results = new ArrayList<>(List.of(new PingResult("a", 10, 1),
                    new PingResult("b", 11, 0), new PingResult("c", 12, 9), new PingResult("d", 90, 5)));
            // The range 0 to 2 is inclusive. After each of the 50 runs the first three slots still
            // hold a, b and c in some order, and d, outside the range, stays at index 3.
            shuffle.invoke(null, results, 0, 2);
            Set<String> front = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                front.add(results.get(i).getUrl());
            }
            assertEquals(Set.of("a", "b", "c"), front);
            assertEquals("d", results.get(3).getUrl());
        }
    }

    /** Records which listener PlayerApi called. */
    private static class Outcome implements NicknameListener, NoStatsListener, ConnectionListener {
        String answer;
        boolean notFound;
        boolean connectionError;

        @Override
        public void onResponse(String response) {
            answer = response;
        }

        @Override
        public void onNoStats() {
            notFound = true;
        }

        @Override
        public void onConnectionError() {
            connectionError = true;
        }

        /**
         * True once any of the three callbacks has fired; fetch waits on this.
         */
        boolean done() {
            return answer != null || notFound || connectionError;
        }
    }

    private static Outcome fetch(String path) {
        Outcome outcome = new Outcome();
        // One object serves as all three listeners, so the field that got set shows which path
        // PlayerApi took.
        PlayerApi.fetchWithFallback(path, outcome, outcome, outcome);
        waitUntil(outcome::done);
        return outcome;
    }

    @Test
    public void fetchFailsOverToTheNextServiceAndBackToTheFirst() throws Exception {
        startApp();
        // DEAD is tried first and fails, so the answer comes from WAW and the index moves to 1.
        useServices(DEAD, WAW);
        assertTrue(fetch("/players/p-0002").answer.contains("Nightowl"));
        assertEquals(1, serviceIndex());
        // the service that answered stays current, and a 404 is no reason to move
        Outcome missing = fetch("/players/nobody");
        assertTrue(missing.notFound);
        assertNull(missing.answer);
        assertEquals(1, serviceIndex());

        // ams1 gets no answer either, so both services fail. The connection error fires and the
        // index is back at 0.
        useServices(DEAD, "https://ams1.api-host.example/api/v2");
        Outcome down = fetch("/players/p-0002");
        assertTrue(down.connectionError);
        assertEquals(0, serviceIndex());
    }

    @Test
    public void pingThatDropsServicesStartsAgainAtTheFirst() throws Exception {
        startApp();
        // There are two failing services before WAW, so the first fetch leaves serviceIndex at 2.
        useServices(DEAD, "https://ams1.api-host.example/api/v2", WAW);
        assertTrue(fetch("/players/p-0002").answer.contains("Nightowl"));
        assertEquals(2, serviceIndex());
        // Ping drops the two services that don't answer, leaving only WAW. The next fetch still
        // succeeds, so the old index 2 is not used against the one-element list.
        Method ping = PlayerApi.class.getDeclaredMethod("pingServices");
        ping.setAccessible(true);
        ping.invoke(null);
        List<?> urls = (List<?>) getStatic(PlayerApi.class, "serviceUrls");
        waitUntil(() -> urls.size() == 1);
        assertTrue(fetch("/players/p-0002").answer.contains("Nightowl"));
    }

    @Test
    public void checkImageUrlUsesTheProxyOnlyWhenOn() throws Exception {
        String avatar = "https://waw1.api-host.example/avatars/p2.png";
        useServices(NYC);
        // The proxied and the direct download must give the same bytes.
        try (InputStream proxied = new URL(PlayerApi.checkImageUrl(avatar)).openStream();
             InputStream direct = new URL(avatar).openStream()) {
            assertTrue(Arrays.equals(direct.readAllBytes(), proxied.readAllBytes()));
        }
        // The proxy URL is the current service's base plus /checkImage, with the image URL
        // percent-encoded.
        assertEquals(NYC + "/checkImage?url=https%3A%2F%2Fwaw1.api-host.example%2Favatars%2Fp2.png", PlayerApi.checkImageUrl(avatar));
        // useProxy is a static flag, so the finally block restores it to true for later tests.
        UserPrefs.useProxy = false;
        try {
            assertEquals(avatar, PlayerApi.checkImageUrl(avatar));
        } finally {
            UserPrefs.useProxy = true;
        }
    }
}
