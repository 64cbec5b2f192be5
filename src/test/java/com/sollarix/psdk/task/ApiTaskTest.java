/*
 * Robolectric tests that call ApiTask's request helpers against the fixture's local server,
 * without running init. They cover post with an optional progress dialog, poll with repeated
 * tries, and map2formStr's form encoding. Result records what the listener was given, so each test
 * waits for onCompleted and then checks data, code and msg.
 */
package com.sollarix.psdk.task;

import static com.sollarix.GameFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.ArrayMap;

import com.sollarix.GameFixture;
import com.sollarix.psdk.SollaRix;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {

    private GameFixture game;

    /** Records what ApiTask hands its listener. */
    static class Result extends ApiListener {
        /**
         * Set by both onResponse and onFailed, so after a failure it holds the failure's data.
         */
        JSONObject data;
        /**
         * Stays null unless onFailed ran; this is how the tests tell a success from a failure.
         */
        Integer code;
        String msg;
        boolean completed;

        @Override
        public void onResponse(JSONObject data) throws JSONException {
            this.data = data;
        }

        @Override
        public void onFailed(int code, String msg, JSONObject data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        @Override
        public void onCompleted() {
            completed = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // init is not called here; ApiTask is driven directly with the fixture's activity.
        game = new GameFixture();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    private static Map<String, Object> login(String password) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("account", "adult");
        params.put("password", password);
        return params;
    }

    @Test
    public void postGivesDataOnCodeZeroAndTheServerMsgOtherwiseAndDismissesItsDialog() throws Exception {
        Map<String, Object> params = login("123456");
        Dialog dialog = new Dialog(game.activity);
        Result ok = new Result();
        ApiTask.post(game.activity, "/fuser/login/account", params, dialog, ok);
        // The dialog must be up while the request runs and gone once the listener has completed,
        // on success and on failure alike.
        assertTrue(dialog.isShowing());
        await(() -> ok.completed);
        assertNull(ok.code);
        assertEquals("Adult", ok.data.getString("nickName"));
        assertFalse(dialog.isShowing());
        // The caller's params map must come back unchanged, so ApiTask may not add its own fields
        // to it.
        assertEquals(login("123456"), params);

        Result wrong = new Result();
        ApiTask.post(game.activity, "/fuser/login/account", login("bad"), dialog, wrong);
        await(() -> wrong.completed);
        // A non-zero code goes to onFailed with the server's msg passed through word for word.
        assertEquals(Integer.valueOf(1), wrong.code);
        assertEquals("wrong account or password", wrong.msg);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deadHostGivesMinusOneAndAListenerThatFindsNoFieldGivesMinusTwo() throws Exception {
        Result missing = new Result() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // The login answer has no orderNo, so getString throws JSONException. ApiTask must
                // turn that into onFailed with code -2 rather than letting it escape.
                data.getString("orderNo");
            }
        };
        ApiTask.post(game.activity, "/fuser/login/account", login("123456"), null, missing);
        await(() -> missing.completed);
        assertEquals(Integer.valueOf(-2), missing.code);

        // Points later requests at a port where no server runs. This must give code -1 and still
        // dismiss the dialog; the changed apiHost stays in the channel params for the rest of this
        // test.
        SollaRix.getInstance().getChannelParams().put("apiHost", "http://127.0.0.1:1");
        Dialog dialog = new Dialog(game.activity);
        Result dead = new Result();
        ApiTask.post(game.activity, "/fuser/login/account", login("123456"), dialog, dead);
        await(() -> dead.completed);
        assertEquals(Integer.valueOf(-1), dead.code);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportGoesOutSignedAndItsAnswerIsPlain() throws Exception {
        Map<String, Object> params = new ArrayMap<>();
        params.put("type", 3);
        params.put("status", 1);
        params.put("msg", "level up");
        Result signed = new Result();
        // GameServer answers /report/c/r with plain JSON rather than an encrypted content field.
        // For SDK id 1002 it also checks the sec signature. Type 3 is above 2, so adtType must be
        // 1.
        ApiTask.post(game.activity, "/report/c/r", params, null, signed);
        await(() -> signed.completed);
        assertEquals(1, signed.data.getInt("adtType"));
        assertEquals("level up", game.server.reports().get(0).getString("msg"));
    }

    @Test
    public void pollStopsOnCodeZeroAndElseGivesTheLastAnswerAfterItsTries() {
        Result ok = new Result();
        long start = System.currentTimeMillis();
        // A first answer with code 0 must end polling at once: the whole call has to complete
        // within 2000 ms.
        ApiTask.poll(game.activity, "/fuser/login/account", login("123456"), ok, 3, 2, 0);
        await(() -> ok.completed);
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals("Adult", ok.data.optString("nickName"));

        Result wrong = new Result();
        start = System.currentTimeMillis();
        // Both tries get code 1, so completion must take at least 1000 ms and report the last
        // answer's code.
        ApiTask.poll(game.activity, "/fuser/login/account", login("bad"), wrong, 2, 1, 0);
        await(() -> wrong.completed);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(Integer.valueOf(1), wrong.code);
    }

    @Test
    public void map2formStrEncodesEachValueAndJoinsWithAmpersands() {
        Map<String, Object> params = new LinkedHashMap<>();
        // Space becomes + and & becomes %26, as in form URL encoding. A null value becomes an
        // empty string, and a null or empty map gives an empty result. LinkedHashMap fixes the
        // join order.
        params.put("name", "a b&c");
        params.put("empty", null);
        params.put("n", 5);
        assertEquals("name=a+b%26c&empty=&n=5", ApiTask.map2formStr(params));
        assertEquals("", ApiTask.map2formStr(null));
        assertEquals("", ApiTask.map2formStr(new LinkedHashMap<>()));
    }
}
