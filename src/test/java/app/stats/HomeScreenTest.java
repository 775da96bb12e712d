package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.AppTestCase;

import com.blunix.statsforfaceit.R;

import org.junit.Test;

public class HomeScreenTest extends AppTestCase {
    @Test
    public void startShowsTheHomeScreen() {
        startApp();
        waitForScreen(HomeFragment.class);
        assertEquals("F Stats", text(R.id.title));
        assertTrue(view(R.id.search_input) instanceof EditText);
        assertTrue(shown(view(R.id.search_input)));
    }
}
