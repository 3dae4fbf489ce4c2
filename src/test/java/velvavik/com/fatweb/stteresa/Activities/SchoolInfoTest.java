/*
 * Robolectric tests follow the dashboard tiles and tabs for school information. Kool Kontent is
 * traced from categories to one category's items to a content screen. Kool Kontent, sponsors and
 * contacts must show their no-data view when the stored token is refused. Opening a sponsor, from
 * the home strip's JavaScript bridge or from the sponsor grid, must raise that sponsor's click
 * count on the server. The map screen's marker and the call, mail and website actions are checked
 * through the Intents they start. Sticky EventBus events are cleared before every test, because
 * one test hands KoolKontentOptionsActivity its category that way.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static velvavik.com.fatweb.stteresa.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velvavik.com.fatweb.stteresa.DataObjects.Category;
import velvavik.com.fatweb.stteresa.Fragments.HomeFragment;
import velvavik.com.fatweb.stteresa.security.JSONParser;

@RunWith(RobolectricTestRunner.class)
public class SchoolInfoTest {

    @Before
    public void clearStickyEvents() {
        // A sticky Category left by one test would otherwise still be delivered to activities in
        // the next.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void koolKontentGoesFromCategoriesToContentsToAContentScreen() {
        DashBoardActivity dash = dashboard(PARENT);
        // Tile 6 opens Kool Kontent; its activity is built from the Intent the tile started.
        KoolKontentActivity categories = Robolectric.buildActivity(KoolKontentActivity.class, tile(dash, 6)).setup().get();
        RecyclerView list = filled(categories, R.id.rvCoolContent);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Reading", text(row(list, 0), R.id.tvTitle));
        row(list, 1).performClick();

        KoolKontentOptionsActivity science = Robolectric.buildActivity(KoolKontentOptionsActivity.class, started(categories)).setup().get();
        assertEquals("Science", text(science.getWindow().getDecorView(), R.id.tvCategoryName));
        list = filled(science, R.id.rvCoolContent);
        // The second category's screen lists only its own items, two of them.
        assertEquals(2, list.getAdapter().getItemCount()); // only the Science items
        assertEquals("Grow a crystal", text(row(list, 0), R.id.tvTitle));
        row(list, 1).performClick();

        View content = Robolectric.buildActivity(KoolKontentContentActivity.class, started(science)).setup().get()
                .getWindow().getDecorView();
        assertEquals("Night sky in December", text(content, R.id.tvTitle));
        assertEquals("Which planets you can see this month, and when.", text(content, R.id.tvBody));
        assertEquals("Last updated : Dec 05, 2026", text(content, R.id.tvLastUpdate));
    }

    @Test
    public void koolKontentSponsorsAndContactsSayThereIsNoDataWhenTheServerRefusesTheToken() {
        DashBoardActivity dash = dashboard(PARENT);
        Intent categories = tile(dash, 6);
        Intent sponsors = tile(dash, 7);
        // The token is replaced after the dashboard has loaded and the tile Intents are taken, so
        // only screens built afterwards use the refused value.
        prefs().put("accessToken", "expired");
        noData(Robolectric.buildActivity(KoolKontentActivity.class, categories).setup().get());
        // Built with no Intent, the options screen takes its category from this sticky event.
        EventBus.getDefault().postSticky(new Gson().fromJson("{\"id\":\"2\",\"title\":\"Science\"}", Category.class));
        noData(Robolectric.buildActivity(KoolKontentOptionsActivity.class).setup().get());
        noData(Robolectric.buildActivity(SponsorsActivity.class, sponsors).setup().get());
        noData(tab(dash, 6));
    }

    private static void noData(Activity screen) {
        // The spinner going away marks the end of the load; only then is the no-data text
        // expected.
        waitFor(() -> screen.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void sponsorGridAndHomeStripOpenTheSponsorPageWhichCountsTheClick() throws Exception {
        DashBoardActivity dash = dashboard(PARENT);
        // the home strip: the page's JavaScript calls AndroidFunction.getImageId(id) for the tapped image
        WebView strip = dash.findViewById(R.id.wvSponsors);
        // The bridge is attached once the strip's page is set up, so the test waits for it before
        // calling in.
        waitFor(() -> shadowOf(strip).getJavascriptInterface("AndroidFunction") != null);
        ((HomeFragment.MyJavaScriptInterface) shadowOf(strip).getJavascriptInterface("AndroidFunction")).getImageId("2");
        Robolectric.buildActivity(SponsorContentActivity.class, started(dash)).setup();
        // Opening the sponsor page records the click on the server, which is polled until sponsor
        // 2 shows one.
        waitFor(() -> clicks(2) == 1);

        SponsorsActivity grid = Robolectric.buildActivity(SponsorsActivity.class, tile(dash, 7)).setup().get();
        RecyclerView list = filled(grid, R.id.rvSponsors);
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        Robolectric.buildActivity(SponsorContentActivity.class, started(grid)).setup();
        // Grid row 0 is sponsor 1, so its count rises while sponsor 2 keeps the single click from
        // the strip.
        waitFor(() -> clicks(1) == 1);
        assertEquals(1, clicks(2));
    }

    @Test
    public void contactTileShowsTheSchoolOnTheMapWithCallAndMail() {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, tile(dashboard(PARENT), 5)).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        assertEquals(1, map[0].getMarkers().size());
        MarkerOptions school = map[0].getMarkers().get(0);
        assertEquals("Example School", school.getTitle());
        // LatLng compares by its coordinates, so a new instance with the same values matches the
        // marker.
        assertEquals(new LatLng(-43.529736, 172.592487), school.getPosition());

        maps.findViewById(R.id.companyPhoneText).performClick();
        assertIntent(started(maps), Intent.ACTION_CALL, "tel:6435550123");
        maps.findViewById(R.id.companyEmail).performClick();
        // The school's mail opens through a chooser, checked by assertMail.
        assertMail(started(maps));
    }

    @Test
    public void moreTileOffersCallMailAndWebsite() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, tile(dashboard(PARENT), 9)).setup().get();
        more.findViewById(R.id.llCallSchool).performClick();
        assertIntent(started(more), Intent.ACTION_CALL, "tel:0215550123");
        more.findViewById(R.id.llEmailSchool).performClick();
        assertMail(started(more));
        more.findViewById(R.id.llSchoolWebsite).performClick();
        assertIntent(started(more), Intent.ACTION_VIEW, "http://www.stteresa.example");
    }

    // Taps the home tile and gives the Intent it started.
    private static Intent tile(DashBoardActivity dash, int position) {
        // The tile's position in rvGrid decides which screen opens, as with 5 for the map and 9
        // for More.
        row(dash.findViewById(R.id.rvGrid), position).performClick();
        return started(dash);
    }

    private static void assertIntent(Intent intent, String action, String data) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private static void assertMail(Intent chooser) {
        // The chooser wraps the send intent, so its recipients are read from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"office@stteresa.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    // The clicks the server has counted for that sponsor.
    private static int clicks(int sponsorId) {
        try {
            // The count is read with whatever token is stored at the time of the call.
            JSONArray sponsors = new JSONParser().getJson(context().getString(R.string.url_main)
                    + "/api/sponsors?access_token=" + prefs().getString("accessToken")).getJSONArray("sponsor");
            // Sponsor 2, for example, is read from array index 1.
            return sponsors.getJSONObject(sponsorId - 1).getInt("clicks"); // the seed lists them by id
        } catch (Exception e) {
            // Any failure becomes a test failure, so the method declares no checked exception and
            // fits in the waitFor conditions.
            throw new AssertionError(e);
        }
    }
}
