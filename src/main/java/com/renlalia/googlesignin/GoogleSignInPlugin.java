/*
 * Bridges Google Sign-In and the Google People API to a Unity game, and reports each outcome as a
 * JSON string sent with UnityPlayer.UnitySendMessage to the object named in InitGoogle. Calls are
 * meant to run in order: InitGoogle builds the sign-in client, then Login starts the sign-in
 * activity. Its result comes back through the CallbackEventManager hook registered in the
 * constructor and is stored by handleActivityResult. GetFriendList then runs PeoplesAsync on a
 * background thread, which pages through the user's connections with a PeopleService that
 * SetupPeople builds lazily, and onPostExecute turns them into a friends array. The steps share
 * state only through the singleton's fields: the account, the service and the Unity callback names
 * each public call stores.
 */
package com.renlalia.googlesignin;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.Photo;
import com.renlalia.main.CallbackEvent;
import com.renlalia.main.CallbackEventManager;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInPlugin {
    /**
     * Tag used for every log line written here.
     */
    public static final String TAG = "Google SignIn";

    /**
     * Passed to startActivityForResult in Login and matched in handleActivityResult, so results of
     * other activities are ignored.
     */
    private static final int REQUEST_CODE_SIGNIN = 2001;

    /**
     * Values of the "result" key in every JSON message sent to Unity: 1 on success, 0 on failure.
     */
    private static final int SUCCESS = 1;
    private static final int FAIL = 0;

    /**
     * Created eagerly when the class is initialized, so the activity-result hook is registered as
     * soon as Instance() is first used.
     */
    private static final GoogleSignInPlugin mInstance = new GoogleSignInPlugin();

    public static GoogleSignInPlugin Instance() {
        return mInstance;
    }

    GoogleSignInPlugin() {
        // Only onActivityResult does any work; the other lifecycle hooks are left empty.
        CallbackEventManager.Instance().register(new CallbackEvent() {
            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Forwards through Instance(), which for the static singleton is this same
                // enclosing object.
                GoogleSignInPlugin.Instance().handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            }

            @Override
            public void onDestroy() {

            }
        });
    }

    /**
     * Built by InitGoogle and cleared by Logout; both Login and Logout rely on it.
     */
    private GoogleSignInClient mGoogleSignIn = null;
    /**
     * Non-null only while the last sign-in succeeded and no later failure or Logout has cleared
     * it; IsAuthenticated and the friend fetch read it.
     */
    private GoogleSignInAccount mSignInAccount = null;

    /**
     * Blocks a second sign-in flow while one is open; Login sets it and only handleActivityResult,
     * on the sign-in request code, clears it.
     */
    private boolean mSignInClicked = false;

    /**
     * Copied from InitGoogle; decides both the extra sign-in scope and whether GetFriendList
     * fetches at all.
     */
    private boolean mEnablePeopleService = false;
    /**
     * Cached between fetches; null means SetupPeople has to build it first.
     */
    private PeopleService mPeopleService = null;

    private boolean mDebug = false;

    /**
     * Returns true only for the sign-in request code, so the caller can tell the result was
     * consumed; any other code leaves all state untouched and returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "-> GoogleSignInPlugin::handleActivityResult()");
        boolean ret = false;

        if (requestCode == REQUEST_CODE_SIGNIN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                mSignInAccount = task.getResult();
                // The People service is built again for this account on the next fetch.
                mPeopleService = null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("result", SUCCESS);
                    json.put("id", mSignInAccount.getId());
                    json.put("displayName", mSignInAccount.getDisplayName());
                    // With org.json, put with a null value removes the key, so a missing photo,
                    // name, email or ID token leaves that key out of the message instead of
                    // sending null.
                    json.put("url", mSignInAccount.getPhotoUrl());
                    json.put("email", mSignInAccount.getEmail());
                    json.put("token", mSignInAccount.getIdToken());
                    UnityPlayer.UnitySendMessage(mSendObject, mLoginResultFunction, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed or cancelled sign-in also drops any earlier account, so IsAuthenticated
                // turns false.
                mSignInAccount = null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("result", FAIL);
                    json.put("code", 0);
                    json.put("msg", "Sign in Error!");
                    UnityPlayer.UnitySendMessage(mSendObject, mLoginResultFunction, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cleared on both outcomes so that Login can start a new flow.
            mSignInClicked = false;
            ret = true;
        }
        return ret;
    }

    /**
     * Name of the Unity object every message goes to; UnitySendMessage takes this object name, the
     * method name and the JSON string.
     */
    String mSendObject;

    private String mClientName;

    public void InitGoogle(String clientName, boolean debug, boolean enablePeopleService, String sendObject) {
        mDebug = debug;
        if (mDebug) {
            Log.i(TAG, "-> GoogleSignInPlugin::InitGoogle()");
        }

        mEnablePeopleService = enablePeopleService;
        mSendObject = sendObject;
        mClientName = clientName;
        GoogleSignInOptions googleSignInOptions = null;

        // The read-only contacts scope is requested at sign-in only when the People service is
        // enabled, matching the scope SetupPeople gives its credential.
        if (mEnablePeopleService) {
            googleSignInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestProfile()
                            .requestScopes(new Scope("https://www.googleapis.com/auth/contacts.readonly"))
                            .build();
        } else {
            googleSignInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestProfile()
                            .build();
        }

        // The client is tied to whichever activity is current at this call.
        mGoogleSignIn = GoogleSignIn.getClient(UnityPlayer.currentActivity, googleSignInOptions);
    }

    /**
     * Unity method for the login result; Login stores it and handleActivityResult reads it later.
     */
    String mLoginResultFunction;

    public void Login(String result_function) {
        if (mDebug) {
            Log.i(TAG, "-> GoogleSignInPlugin::Login()");
        }

        // A repeated Login while a flow is open is dropped without any message and without
        // replacing the stored result function.
        if (mSignInClicked) {
            return;
        }

        mLoginResultFunction = result_function;
        mSignInClicked = true;

        // Posted to the UI thread so the sign-in activity is started there whatever thread called
        // Login; the result arrives later through onActivityResult.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = mGoogleSignIn.getSignInIntent();
                UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CODE_SIGNIN);
            }
        });
    }

    /**
     * Unlike Login, the result function is used directly and not stored.
     */
    public void Logout(String result_function) {
        if (mDebug) {
            Log.i(TAG, "-> GoogleSignInPlugin::Logout()");
        }

        try {
            JSONObject json = new JSONObject();

            if (mGoogleSignIn != null) {
                // The returned sign-out task is not waited on; SUCCESS is reported as soon as
                // sign-out has been started.
                mGoogleSignIn.signOut();
                // After logout the client, the account and its People service are gone, so
                // InitGoogle must run again before the next Login.
                mGoogleSignIn = null;
                mSignInAccount = null;
                mPeopleService = null;
                json.put("result", SUCCESS);
            } else {
                // Reached when InitGoogle never ran or an earlier Logout already cleared the
                // client.
                json.put("result", FAIL);
            }

            UnityPlayer.UnitySendMessage(mSendObject, result_function, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects only the cached account, without asking the sign-in client.
     */
    public boolean IsAuthenticated() {
        return mSignInAccount != null;
    }

    /**
     * Requires a non-null mSignInAccount, whose email selects the account for the credential; its
     * only shown caller, doInBackground, checks this first and calls it on the background thread.
     */
    public void SetupPeople() {
        NetHttpTransport httpTransport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        List<String> scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/contacts.readonly");

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(UnityPlayer.currentActivity, scopes);
        credential.setSelectedAccountName(mSignInAccount.getEmail());

        mPeopleService = new PeopleService.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(mClientName)
                    .build();
    }

    /**
     * One-shot fetch: doInBackground reads connections off the UI thread and onPostExecute formats
     * and sends them on the UI thread; an AsyncTask runs only once, which is why GetFriendList
     * replaces finished tasks.
     */
    class PeoplesAsync extends AsyncTask<Void, Void, List<Person>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<Person> doInBackground(Void... v) {
            List<Person> connections = new ArrayList<>();

            try {
                // Without a signed-in account the empty list reports FAIL.
                if (mSignInAccount == null) {
                    return connections;
                }

                // Built on the first fetch after a sign-in and reused until the account changes.
                if (mPeopleService == null) {
                    SetupPeople();
                }

                // An empty token asks for the first page; the loop stops once a response carries
                // no next page token, either null or empty.
                String pageToken = "";
                do {
                    ListConnectionsResponse response = mPeopleService.people().connections().list("people/me")
                            .setPersonFields("names,emailAddresses,phoneNumbers,photos")
                            .setPageToken(pageToken)
                            .execute();

                    pageToken = response.getNextPageToken();

                    List<Person> personList = response.getConnections();
                    if (personList != null) {
                        for (Person person : personList) {
                            // Skips connections returned with no fields at all.
                            if (person.isEmpty()) {
                                continue;
                            }

                            List<Name> names = person.getNames();

                            if (names != null && !names.isEmpty()) {
                                for (Name name : names) {
                                    if (name == null) {
                                        continue;
                                    }

                                    if (mDebug) {
                                        Log.i(TAG, String.format("%s : %s", name.getDisplayName(), name.getMetadata().getSource().getType()));
                                    }

                                    // A person is kept only if one of its names comes from a
                                    // PROFILE source, compared case-insensitively; the break after
                                    // adding stops a person with several such names being added
                                    // more than once.
                                    if (name.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
                                        if (mDebug) {
                                            Log.i(TAG, String.format("Add : %s", name.getDisplayName()));
                                        }
                                        connections.add(person);
                                        break;
                                    }
                                }
                            }
                       }
                    }
                } while (pageToken != null && !pageToken.isEmpty());
            } catch (IOException e) {
                e.printStackTrace();
                connections.clear();
            }

            // After an IOException the pages read so far are dropped, and onPostExecute then
            // reports FAIL.
            return connections;
        }

        @Override
        protected void onPostExecute(List<Person> persons) {
            super.onPostExecute(persons);

            // doInBackground returns an empty list, not null, when there is no account, no
            // matching connection or an I/O error, so all three cases send this same FAIL message.
            if (persons == null || persons.isEmpty()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("result", FAIL);
                    json.put("code", 0);
                    json.put("msg", "persons data null!");
                    UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return;
            }

            try {
                JSONObject json = new JSONObject();
                json.put("result", SUCCESS);

                JSONArray contacts = new JSONArray();

                for (Person person : persons) {
                    List<Name> names =  person.getNames();

                    String id = "";
                    String displayName = "";

                    if (names != null && !names.isEmpty()) {
                        for (Name name : names) {
                            // Uses the same PROFILE rule as doInBackground; the first matching
                            // name supplies both the display name and the source ID used as the
                            // friend id.
                            if (name.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
                                displayName = name.getDisplayName();
                                id = name.getMetadata().getSource().getId();
                                break;
                            }
                        }
                    }

                    // Persons whose ID is empty or one character long are left out, so "" and "7"
                    // are skipped while "102" is kept; if all are skipped the reply is still
                    // SUCCESS with an empty friends array.
                    if (id.isEmpty() || id.length() <= 1) {
                        continue;
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("id", id);
                    obj.put("displayName", displayName);

                    List<Photo> photos = person.getPhotos();

                    // Stays empty when no photo comes from a PROFILE source.
                    String url = "";

                    if (photos != null && !photos.isEmpty()) {
                        for (Photo photo : photos) {
                            if (photo.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
                                url = photo.getUrl();
                                break;
                            }
                        }
                    }

                    obj.put("url", url);
                    contacts.put(obj);
                }

                json.put("friends", contacts);
                UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, json.toString());
            } catch (JSONException e) {
                // A JSON error while building drops the partial array and sends the same FAIL
                // message as the empty case.
                e.printStackTrace();
                try {
                    JSONObject json = new JSONObject();
                    json.put("result", FAIL);
                    json.put("code", 0);
                    json.put("msg", "persons data null!");
                    UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, json.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Static so that one task is shared across calls and a running fetch can be detected.
     */
    public static PeoplesAsync peoplesAsync = null;
    String mFriendsResultFunction;

    public void GetFriendList(String friend_result_function) {
        if (mDebug) {
            Log.i(TAG, "-> GoogleSignInPlugin::GetFriendList()");
        }

        // Stored before any check and read by onPostExecute only when the task finishes, so a call
        // made during a running fetch redirects that fetch's reply to this function.
        mFriendsResultFunction = friend_result_function;

        if (!mEnablePeopleService) {
            if (mDebug) {
                Log.v(TAG, "People Service disabled.");
            }

            try {
                JSONObject json = new JSONObject();
                json.put("result", FAIL);
                json.put("code", 0);
                json.put("msg", "People Service disabled.");
                UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return;
        }

        // First call: null, so a new PENDING task is created and run. A call while it is RUNNING
        // creates and starts nothing, so no second fetch begins. A call after FINISHED gets a
        // fresh task.
        if (peoplesAsync == null || peoplesAsync.getStatus() == AsyncTask.Status.FINISHED) {
            peoplesAsync = new PeoplesAsync();
        }

        if (peoplesAsync != null) {
            // Executing an AsyncTask that is not PENDING throws IllegalStateException, so only a
            // fresh task is started.
            if (peoplesAsync.getStatus() == AsyncTask.Status.PENDING) {
                peoplesAsync.execute();
            }
        }
    }
}
