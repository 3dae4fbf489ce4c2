/*
 * Robolectric tests call WebService's static methods directly against the test server, with no
 * activity in between. Before each test the server is prepared and PARENT logs in, and the token
 * is kept for the test's calls. They check login results for good and bad credentials, that a
 * posted pin or uploaded photo is listed afterwards, the order of feed entry types with and
 * without alerts, that a new user can sign in, and how newsletters are grouped into months.
 */
package velvavik.com.fatweb.stteresa.Connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static velvavik.com.fatweb.stteresa.TestSupport.PARENT;
import static velvavik.com.fatweb.stteresa.TestSupport.context;
import static velvavik.com.fatweb.stteresa.TestSupport.server;

import android.graphics.Bitmap;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Gallery;
import velvavik.com.fatweb.stteresa.DataObjects.Pins;
import velvavik.com.fatweb.stteresa.DataObjects.User;
import velvavik.com.fatweb.stteresa.Fragments.NewsletterFragment;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private String token;

    @Before
    public void signIn() {
        server();
        token = WebService.loginUser(PARENT, "parent123", context()).getAccessToken();
    }

    @Test
    public void authenticateLoginGivesAWorkingTokenOrNone() {
        User user = WebService.authenticateLogin(PARENT, "parent123", context());
        assertEquals("Maria Citizen", WebService.getUserDetails(user.getAccessToken(), context()).getName());
        // A refused login still returns a User object, only with a null token.
        assertNull(WebService.authenticateLogin(PARENT, "wrong", context()).getAccessToken());
        // a space or '&' in the credentials goes encoded into the url: the request is still made and refused
        assertNull(WebService.authenticateLogin(PARENT, "parent 123&x", context()).getAccessToken());
    }

    @Test
    public void aPostedPinIsThenListed() {
        // With no pins yet, the list holds one placeholder whose id is the string "null" rather
        // than being empty.
        assertEquals("null", WebService.getPins(token, context()).get(0).getId());
        assertNotNull(WebService.postPin(token, new String[]{"alert", "1"}, context()));
        List<Pins> pins = WebService.getPins(token, context());
        assertEquals(1, pins.size());
        assertEquals("School closed on Friday", pins.get(0).getTitle());
    }

    @Test
    public void getFeedGathersEventsAlertsNewsAndNewsletters() {
        List<Integer> types = new ArrayList<>();
        for (Feed feed : WebService.getFeed(token, context())) {
            types.add(feed.getType());
        }
        // Feed entries are grouped by type in this fixed order: two of 2, two of 0, two of 3, then
        // three of 4.
        assertEquals(List.of(2, 2, 0, 0, 3, 3, 4, 4, 4), types);
    }

    @Test
    public void getFeedGoesOnPastAnEmptySource() {
        // Clearing the alerts removes one type-0 entry, and the feed still returns the rest.
        SchoolServer.ensureRunning().clear("alerts");
        List<Feed> feeds = WebService.getFeed(token, context());
        List<Integer> types = new ArrayList<>();
        for (Feed feed : feeds) {
            types.add(feed.getType());
        }
        assertEquals(List.of(2, 2, 0, 3, 3, 4, 4, 4), types);
        assertNotNull(feeds.get(0).getEvent());
        // The one type-0 entry left, at index 2, holds no alert.
        assertNull(feeds.get(2).getAlert());
    }

    @Test
    public void anUploadedPhotoIsThenListed() {
        assertEquals(1, WebService.getPhotos(token, context()).size());
        Gallery photo = new Gson().fromJson("{\"title\":\"Concert\",\"description\":\"Year 2 choir\"}", Gallery.class);
        // A small 8 by 8 bitmap is enough for the upload.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertNotNull(WebService.uploadImage(photo, image, token, context()));
        List<Gallery> photos = WebService.getPhotos(token, context());
        assertEquals(2, photos.size());
        // The new photo is listed after the one already seeded.
        assertEquals("Concert", photos.get(1).getTitle());
        assertEquals("Year 2 choir", photos.get(1).getDescription());
    }

    @Test
    public void newUserCanThenSignIn() {
        assertNotNull(WebService.newUser(new String[0], context()));
        User user = WebService.loginUser("test@email.com", SchoolServer.DEFAULT_PASSWORD, context());
        // That account is given the "student" access level.
        assertEquals("student", WebService.getUserDetails(user.getAccessToken(), context()).getAccessLevel());
    }

    @Test
    public void newsletterAdapterGroupsByMonth() {
        NewsletterFragment.ExpandableListAdapter adapter = WebService.getNewsLetterAdapter(token, context());
        // The three newsletters fall into two month groups, two in the first and one in the
        // second.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("November 2026", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("December 2026", adapter.getGroup(1));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Newsletter Term 4 Week 7", adapter.getChild(1, 0).getTitle());
    }
}
