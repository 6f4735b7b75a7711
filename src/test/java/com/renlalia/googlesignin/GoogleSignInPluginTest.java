/*
 * Drives GoogleSignInPlugin on a Robolectric MainActivity. Login opens the sign-in screen, the
 * test answers it through onActivityResult under request code 2001, and Game reads back the JSON
 * that reaches the game object. Friend lists come from canned pages: a PeopleService built on a
 * mock HTTP transport is written into the plugin's private mPeopleService field. The plugin is
 * shared, so a sign-in made in one step still holds in the next.
 */
package com.renlalia.googlesignin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.*;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.*;
import com.renlalia.main.Game;
import com.renlalia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
    /**
     * Instance() gives the shared plugin, so InitGoogle, Login and Logout in each test all act on
     * one object.
     */
    private final GoogleSignInPlugin plugin = GoogleSignInPlugin.Instance();

    /** Play services' part: the sign-in screen's answer, carrying the account as the library reads it. */
    private static Intent signedIn() {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234567890", "id-token", "player@example.com", "Player One",
                "Player", "One", Uri.parse("https://example.com/p.png"), Long.MAX_VALUE / 2000, "obfuscated", Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /**
     * Login is called twice to check that a second call while a sign-in screen is pending starts
     * nothing. Exactly one screen is queued, and its intent is returned. The people flag goes to
     * InitGoogle's third argument.
     */
    private Intent login(MainActivity activity, boolean people) {
        plugin.InitGoogle("HotM", true, people, "Game");
        plugin.Login("OnLogin");
        plugin.Login("OnLogin");
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        return screen;
    }

    @Test
    public void loginSendsTheAccountThenLogoutOnce() throws Exception {
        MainActivity activity = Game.start();
        login(activity, false);
        // 2001 is the request code the plugin reads the sign-in answer under.
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK, signedIn());
        // The photo URL's slashes arrive escaped as \/ in the JSON.
        assertEquals("{\"result\":1,\"id\":\"1234567890\",\"displayName\":\"Player One\",\"url\":\"https:\\/\\/example.com\\/p.png\","
                + "\"email\":\"player@example.com\",\"token\":\"id-token\"}", Game.last("Game.OnLogin"));
        assertTrue(plugin.IsAuthenticated());

        // An answer under any other request code, here 2002, is ignored: OnLogin gets no second
        // message and the plugin stays signed in.
        shadowOf(activity).callOnActivityResult(2002, Activity.RESULT_CANCELED, null);
        assertEquals(1, Game.received("Game.OnLogin").size());
        assertTrue(plugin.IsAuthenticated());

        plugin.Logout("OnLogout");
        assertEquals("{\"result\":1}", Game.last("Game.OnLogout"));
        // A second Logout finds nobody signed in and reports result 0.
        plugin.Logout("OnLogout");
        assertEquals("{\"result\":0}", Game.last("Game.OnLogout"));
    }

    @Test
    public void cancelledOrEmptySignInFails() {
        MainActivity activity = Game.start();
        // A cancelled answer with no data and an OK answer whose intent lacks the account extra
        // both give the same error JSON. Both also leave the plugin signed out.
        for (Intent answer : Arrays.asList(null, new Intent())) {
            login(activity, false);
            shadowOf(activity).callOnActivityResult(2001, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            assertEquals("{\"result\":0,\"code\":0,\"msg\":\"Sign in Error!\"}", Game.last("Game.OnLogin"));
            assertFalse(plugin.IsAuthenticated());
        }
    }

    /**
     * The message GetFriendList sends whenever no friend list comes out, whether from a failed
     * page, no account or an empty result.
     */
    private static final String NO_FRIENDS = "{\"result\":0,\"code\":0,\"msg\":\"persons data null!\"}";

    /** The People API's part: a first page with one profile contact, then a second page answered with the given status. */
    private static PeopleService people(int secondPage) {
        return new PeopleService.Builder(new MockHttpTransport() {
            @Override public LowLevelHttpRequest buildRequest(String method, String url) {
                // Any URL without pageToken=2 counts as the first page. Its nextPageToken of 2
                // makes the client ask for the second page, which answers an empty JSON object
                // with the given status.
                boolean first = !url.contains("pageToken=2");
                String page = first ? "{\"connections\":[{\"names\":[{\"displayName\":\"Ann\",\"metadata\":{\"source\":{\"type\":\"PROFILE\",\"id\":\"111\"}}}]}],\"nextPageToken\":\"2\"}" : "{}";
                return new MockLowLevelHttpRequest(url).setResponse(new MockLowLevelHttpResponse().setStatusCode(first ? 200 : secondPage).setContentType("application/json").setContent(page));
            }
        }, GsonFactory.getDefaultInstance(), null).setApplicationName("HotM").build();
    }

    private String friends() throws Exception {
        int before = Game.received("Game.OnFriends").size();
        plugin.GetFriendList("OnFriends");
        // The list arrives from another thread, so this polls up to 500 times, 10 ms apart (about
        // five seconds), for a new message, then demands exactly one.
        for (int i = 0; i < 500 && Game.received("Game.OnFriends").size() == before; i++) Thread.sleep(10);
        assertEquals(before + 1, Game.received("Game.OnFriends").size());
        return Game.last("Game.OnFriends");
    }

    @Test
    public void friendListNeedsThePeopleServiceAndTheSignedInAccount() throws Exception {
        MainActivity activity = Game.start();
        plugin.InitGoogle("HotM", false, false, "Game");
        assertEquals("{\"result\":0,\"code\":0,\"msg\":\"People Service disabled.\"}", friends());

        Field service = GoogleSignInPlugin.class.getDeclaredField("mPeopleService");
        service.setAccessible(true);
        login(activity, true);
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK, signedIn());
        // The mock goes in after the sign-in answer because a sign-in installs a People client of
        // its own, replacing anything set before, as the last step shows.
        service.set(plugin, people(200));
        assertEquals("{\"result\":1,\"friends\":[{\"id\":\"111\",\"displayName\":\"Ann\",\"url\":\"\"}]}", friends());
        // A later page that fails fails the whole list.
        service.set(plugin, people(500));
        assertEquals(NO_FRIENDS, friends());

        // Signed out: no account, so no list, and no earlier account's list.
        service.set(plugin, people(200));
        plugin.Logout("OnLogout");
        assertFalse(plugin.IsAuthenticated());
        assertEquals(NO_FRIENDS, friends());

        // A new sign-in gets a People client of its own: the real one, and no token can be had here.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        login(activity, true);
        service.set(plugin, people(200));
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK, signedIn());
        assertEquals(NO_FRIENDS, friends());
    }

    private static Person person(String source, String id, String name, String photo) {
        Source from = new Source().setType(source).setId(id);
        Person person = new Person().setNames(Collections.singletonList(new Name().setDisplayName(name).setMetadata(new FieldMetadata().setSource(from))));
        if (photo != null) person.setPhotos(Collections.singletonList(new Photo().setUrl(photo).setMetadata(new FieldMetadata().setSource(from))));
        return person;
    }

    @Test
    public void friendsAreProfileContactsWithALongerId() {
        Game.start();
        plugin.InitGoogle("HotM", false, false, "Game");
        // GetFriendList is called first with the callback name that the results below are sent
        // under. With the People service off, it also sends its disabled message.
        plugin.GetFriendList("OnFriends");
        // onPostExecute is run directly on a new PeoplesAsync, with no network, to test how
        // persons become the friends JSON.
        plugin.new PeoplesAsync().onPostExecute(Arrays.asList(
                person("PROFILE", "111", "Ann", "https://example.com/ann.png"),
                person("PROFILE", "222", "Bob", null),
                person("CONTACT", "333", "Cat", null),
                person("PROFILE", "4", "Dan", null)));
        // Cat drops out for her CONTACT source and Dan for his single-digit id, leaving Ann and
        // Bob. Bob has no photo and gets an empty url.
        assertEquals("{\"result\":1,\"friends\":[{\"id\":\"111\",\"displayName\":\"Ann\",\"url\":\"https:\\/\\/example.com\\/ann.png\"},"
                + "{\"id\":\"222\",\"displayName\":\"Bob\",\"url\":\"\"}]}", Game.last("Game.OnFriends"));
        plugin.new PeoplesAsync().onPostExecute(Collections.emptyList());
        assertEquals(NO_FRIENDS, Game.last("Game.OnFriends"));
    }
}
