package com.renlalia.googlesignin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.people.v1.model.*;
import com.renlalia.main.Game;
import com.renlalia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
    private final GoogleSignInPlugin plugin = GoogleSignInPlugin.Instance();

    /** Play services' part: the sign-in screen's answer, carrying the account as the library reads it. */
    private static Intent signedIn() {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234567890", "id-token", "player@example.com", "Player One",
                "Player", "One", Uri.parse("https://example.com/p.png"), Long.MAX_VALUE / 2000, "obfuscated", Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account);
    }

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
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK, signedIn());
        assertEquals("{\"result\":1,\"id\":\"1234567890\",\"displayName\":\"Player One\",\"url\":\"https:\\/\\/example.com\\/p.png\","
                + "\"email\":\"player@example.com\",\"token\":\"id-token\"}", Game.last("Game.OnLogin"));
        assertTrue(plugin.IsAuthenticated());

        shadowOf(activity).callOnActivityResult(2002, Activity.RESULT_CANCELED, null);
        assertEquals(1, Game.received("Game.OnLogin").size());
        assertTrue(plugin.IsAuthenticated());

        plugin.Logout("OnLogout");
        assertEquals("{\"result\":1}", Game.last("Game.OnLogout"));
        plugin.Logout("OnLogout");
        assertEquals("{\"result\":0}", Game.last("Game.OnLogout"));
    }

    @Test
    public void cancelledOrEmptySignInFails() {
        MainActivity activity = Game.start();
        for (Intent answer : Arrays.asList(null, new Intent())) {
            login(activity, false);
            shadowOf(activity).callOnActivityResult(2001, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            assertEquals("{\"result\":0,\"code\":0,\"msg\":\"Sign in Error!\"}", Game.last("Game.OnLogin"));
            assertFalse(plugin.IsAuthenticated());
        }
    }

    @Test
    public void friendListNeedsThePeopleService() throws Exception {
        MainActivity activity = Game.start();
        plugin.InitGoogle("HotM", false, false, "Game");
        plugin.GetFriendList("OnFriends");
        assertEquals("{\"result\":0,\"code\":0,\"msg\":\"People Service disabled.\"}", Game.last("Game.OnFriends"));

        // With it, the request goes through the real People client; no token can be had here.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        login(activity, true);
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK, signedIn());
        plugin.GetFriendList("OnFriends");
        for (int i = 0; i < 500 && Game.received("Game.OnFriends").size() < 2; i++) Thread.sleep(10);
        assertEquals("{\"result\":0,\"code\":0,\"msg\":\"persons data null!\"}", Game.last("Game.OnFriends"));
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
        plugin.GetFriendList("OnFriends");
        plugin.new PeoplesAsync().onPostExecute(Arrays.asList(
                person("PROFILE", "111", "Ann", "https://example.com/ann.png"),
                person("PROFILE", "222", "Bob", null),
                person("CONTACT", "333", "Cat", null),
                person("PROFILE", "4", "Dan", null)));
        assertEquals("{\"result\":1,\"friends\":[{\"id\":\"111\",\"displayName\":\"Ann\",\"url\":\"https:\\/\\/example.com\\/ann.png\"},"
                + "{\"id\":\"222\",\"displayName\":\"Bob\",\"url\":\"\"}]}", Game.last("Game.OnFriends"));
        plugin.new PeoplesAsync().onPostExecute(Collections.emptyList());
        assertEquals("{\"result\":0,\"code\":0,\"msg\":\"persons data null!\"}", Game.last("Game.OnFriends"));
    }
}
