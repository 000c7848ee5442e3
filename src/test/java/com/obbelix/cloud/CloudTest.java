/*
 * Checks the cloud client against CloudServer, which setUp starts before CloudClient.init and
 * whose stored records the tests read back through objects(className). save and login turn
 * callbacks into a blocking result that is either the object or the CloudError, and stored finds
 * one record by its _id. The tests cover device ids, creation and update with only changed fields,
 * pointers, the toString and Parcel forms, passwordless login, timed events and error reporting.
 */
package com.obbelix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

import cloudstub.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        CloudClient.init(RuntimeEnvironment.getApplication(), "appId", "appKey");
    }

    /** Saves and answers the saved object, or the CloudError that onFailure got. */
    static Object save(CloudObject object) throws Exception {
        // onFailure completes with the CloudError itself, so callers cast the result; a reply
        // slower than 10 s throws TimeoutException.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        object.save(new ObjectCallback() {
            public void onSuccess(CloudObject obj) {
                outcome.complete(obj);
            }

            public void onFailure(CloudError error) {
                outcome.complete(error);
            }
        });
        return outcome.get(10, TimeUnit.SECONDS);
    }

    static Object login(CloudUser user, String username) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        user.loginWithoutPassword(username, new UserCallback() {
            public void onSuccess(CloudUser user) {
                outcome.complete(user);
            }

            public void onFailure(CloudError error) {
                outcome.complete(error);
            }
        });
        return outcome.get(10, TimeUnit.SECONDS);
    }

    static JSONObject stored(String className, String id) {
        // Searches the records CloudServer holds and gives null when no _id matches.
        return CloudServer.objects(className).stream()
                .filter(o -> id.equals(o.getString("_id"))).findFirst().orElse(null);
    }

    @Test
    public void deviceIdIsStableUpperCaseHex() {
        String id = CloudClient.getDeviceId();
        // 32 upper-case hex digits, and a second call returns the same id.
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        assertEquals(id, CloudClient.getDeviceId());
    }

    @Test
    public void newObjectIsCreatedThenOnlyChangesGoAsSet() throws Exception {
        CloudObject song = new CloudObject("Song");
        song.put("title", "Hello");
        song.put("plays", 1);

        // Success answers the very object saved; its id comes from the reply and its pending
        // changes are cleared.
        assertSame(song, save(song));
        assertNotNull(song.objectId);
        assertTrue(song.data.isEmpty());
        // This is the server's own record, so putting into it later changes the stored title
        // without the client knowing.
        JSONObject onServer = stored("Song", song.objectId);
        assertEquals("Hello", onServer.getString("title"));
        // The server's fraction is microseconds: its first three digits are the milliseconds.
        assertEquals(onServer.getString("createAt").substring(0, 23),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(song.get("createAt")));

        // The server's own title stays: the update carries only the changed field.
        onServer.put("title", "Renamed");
        song.put("plays", 2);
        // Until saved, a change on a saved object sits under $set in data.
        assertEquals(2, ((JSONObject) song.data.get("$set")).getIntValue("plays"));
        save(song);
        assertEquals(2, stored("Song", song.objectId).getIntValue("plays"));
        assertEquals("Renamed", stored("Song", song.objectId).getString("title"));
        // The reply's fields replace the local ones, so the client now shows the server's title
        // too.
        assertEquals("Renamed", song.getString("title"));
        assertTrue(song.data.isEmpty());
        assertTrue(song.get("updateAt") instanceof Date);
    }

    @Test
    public void pointersAreCreatedAndLearnedFromReplies() throws Exception {
        // The album is never saved on its own: saving the song creates it first and stores a
        // pointer holding its new _id.
        CloudObject album = new CloudObject("Album");
        album.put("name", "First");
        CloudObject song = new CloudObject("Song");
        song.put("album", album);

        save(song);
        assertNotNull(album.objectId);
        assertEquals(album.objectId, song.getJSONObject("album").getString("_id"));
        assertEquals("First", stored("Album", album.objectId).getString("name"));
        assertEquals(album.objectId, stored("Song", song.objectId).getJSONObject("album").getString("_id"));

        // A login's reply carries a pointer that the new user object did not know.
        CloudUser user = new CloudUser();
        login(user, "pointer-owner");
        user.put("favourite", song);
        save(user);
        CloudUser again = new CloudUser();
        login(again, "pointer-owner");
        // The second login's reply carries the pointer, which getPointer turns into an object of
        // class Song with the song's id.
        CloudObject favourite = again.getPointer("favourite");
        assertNotNull(favourite);
        assertEquals(song.objectId, favourite.objectId);
        assertEquals("Song", favourite.className);
        assertEquals(song.objectId, again.getJSONObject("favourite").getString("_id"));
    }

    @Test
    public void toStringGivesDatesAndPointerDescriptors() {
        CloudObject song = new CloudObject("Song");
        song.put("album", new CloudObject("Album"));
        JSONObject text = JSONObject.parseObject(song.toString());

        // The fraction has six digits here, as the server writes it, and a new object already has
        // createAt.
        assertTrue(text.getString("createAt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{6}"));
        JSONObject album = text.getJSONObject("album");
        // A pointer prints as a descriptor whose _content is the target's own JSON text, here an
        // unsaved album.
        assertEquals("pointer", album.getString("_type"));
        assertEquals("Album", album.getString("_class"));
        assertTrue(JSONObject.parseObject(album.getString("_content")).containsKey("createAt"));
    }

    @Test
    public void parcelRoundTripsThroughCreator() {
        CloudObject song = CloudObject.create("Song", "abc123");
        song.put("title", "Hello");
        Parcel parcel = Parcel.obtain();
        song.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        CloudObject back = (CloudObject) CloudObject.CREATOR.createFromParcel(parcel);
        assertEquals("Song", back.className);
        assertEquals("abc123", back.objectId);
        assertEquals("Hello", back.getString("title"));
        assertEquals(song.get("createAt"), back.get("createAt"));
        assertEquals("Hello", ((java.util.Map<?, ?>) back.data.get("$set")).get("title"));
        parcel.recycle();
    }

    @Test
    public void loginFindsOrCreatesUserAndRefusesEmptyName() throws Exception {
        CloudUser first = new CloudUser();
        assertSame(first, login(first, "alice"));
        assertNotNull(first.objectId);
        assertEquals("alice", first.getString("username"));
        // The record stores the package of the application under test.
        assertEquals("org.robolectric.default", stored("_User", first.objectId).getString("package"));
        CloudUser second = new CloudUser();
        login(second, "alice");
        // A second login with the same name finds the first user instead of creating another.
        assertEquals(first.objectId, second.objectId);

        // An empty name comes back through onFailure, not as an exception.
        CloudError error = (CloudError) login(new CloudUser(), "");
        assertEquals(CloudError.USERNAME_MISSING.errCode, error.errCode);
        assertEquals(CloudError.USERNAME_MISSING.getErrMsg(), error.getErrMsg());
    }

    @Test
    public void timedEventFinishSavesStartUserAndDuration() throws Exception {
        TimedEvent event = new TimedEvent("TestLog");
        long start = event.startTime;
        event.startTime -= 65;
        event.finish();

        List<JSONObject> saved = CloudServer.objects("TestLog");
        // finish saves on another thread, so the loop polls up to 100 times 50 ms apart, about 5
        // s, for the record.
        for (int i = 0; i < 100 && saved.isEmpty(); i++) {
            Thread.sleep(50);
            saved = CloudServer.objects("TestLog");
        }
        assertEquals(1, saved.size());
        assertEquals(start, saved.get(0).getLongValue("start"));
        // The record's user is the device id, not a logged-in user.
        assertEquals(CloudClient.getDeviceId(), saved.get(0).getString("user"));
        assertEquals(65, saved.get(0).getLongValue("duration"));
    }

    @Test
    public void failuresReportConnectionAndServerErrors() throws Exception {
        CloudObject unknown = CloudObject.create("Song", "no-such-id");
        unknown.put("title", "Lost");
        // The server answers an update for an unknown id with an error body whose message reaches
        // the CloudError.
        CloudError error = (CloudError) save(unknown);
        assertEquals("Object not found.", error.getErrMsg());

        CloudServer.stop();
        try {
            // With no server the client reports the shared CONNECTION_FAILED instance itself,
            // hence assertSame.
            assertSame(CloudError.CONNECTION_FAILED, save(new CloudObject("Song")));
        } finally {
            // Restarted in finally so the server runs again even when the assertion fails.
            CloudServer.start();
        }
    }
}
