package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.PlayerApi;
import app.model.UserPrefs;
import app.stats.HomeFragment;
import app.stats.PlayerProfileFragment;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

/**
 * Helpers shared by the tests: the stand-in server, the app started through MainActivity, and
 * waiting for answers that arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Robolectric resets preferences between tests, but not the app's static caches. */
    @Before
    public void resetStaticCaches() throws Exception {
        for (String name : new String[]{"youCache", "favoritesCache"}) {
            setStatic(UserPrefs.class, name, null);
        }
        setStatic(PlayerApi.class, "serviceIndex", 0);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Points PlayerApi at these services, once discovery and ping from the start are done. */
    @SuppressWarnings("unchecked")
    protected static void useServices(String... urls) throws Exception {
        List<String> services = (List<String>) getStatic(PlayerApi.class, "serviceUrls");
        services.clear();
        services.addAll(Arrays.asList(urls));
        setStatic(PlayerApi.class, "serviceIndex", 0);
    }

    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // discovery and ping end by saving the ordered list
        waitUntil(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE).contains("services"));
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a second of the app's time, so animations end. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Shows this screen on the back stack, the app started at its home screen first if need be. */
    protected <T extends Fragment> T show(T fragment) {
        if (activity == null) {
            startApp();
            waitForScreen(HomeFragment.class);
        }
        MainActivity.showFragmentWithBackStack(fragment);
        waitUntil(() -> screen() == fragment && fragment.getView() != null);
        return fragment;
    }

    /** Opens a player profile by "player_id" or "nickname" and waits until it has loaded. */
    protected PlayerProfileFragment openProfile(String key, String value) {
        PlayerProfileFragment profile = show(PlayerProfileFragment.newInstance(key, value));
        waitUntil(() -> !shown(view(R.id.loading)));
        return profile;
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        waitUntil(() -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    protected View view(int id) {
        return screen().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Whether this status view is shown over the screen's content, filling all below the header. */
    protected boolean coversTheContent(int statusId) {
        View status = view(statusId);
        ViewGroup frame = (ViewGroup) status.getParent();
        return shown(status) && status.getHeight() > 0 && frame.indexOfChild(status) > 0
                && status.getHeight() == frame.getChildAt(0).getHeight()
                && frame.getBottom() == screen().getView().getHeight();
    }

    protected RecyclerView list(int id) {
        return (RecyclerView) view(id);
    }

    protected int rows(int listId) {
        return list(listId).getAdapter().getItemCount();
    }

    /** The row's view at this adapter position, once the list is laid out. */
    protected View row(int listId, int position) {
        list(listId).scrollToPosition(position);
        return laidOut(list(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    protected static Intent nextStartedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The analytics events the app logged, through the analytics stand-in. */
    protected static List<String> events() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("analytics")) {
            names.add(item.msg.split(" ")[0]);
        }
        return names;
    }

    /** Lays out a list so that its rows exist as views. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The texts of the visible TextViews under a view, depth first. */
    public static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }
}
