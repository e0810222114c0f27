/*
 * Checks the Facebook login bridge. FBInit must run before FBLogin. The login screen's outcome is
 * fed back as an activity result, and the test checks both the login callback and the string
 * queries. Token queries read AccessToken's current token, so a test can also set one directly.
 * After logout, each string query answers empty.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;

import java.util.Date;
import java.util.List;

public class FacebookTest extends GameTest {
    /**
     * Permissions go as a JSON array; an empty array or a bare word starts no login.
     */
    static final String LOGIN = "FBLogin [\"public_profile\",\"email\"]";

    @Test
    public void grantedLoginReachesNativeCode() throws Exception {
        // Result code -1 is Activity.RESULT_OK, and a granted login reports true with an empty
        // message.
        assertEquals(List.of("FBOnLogin(true, \"\")"), run("FBInit", LOGIN, "result 64206 -1"));
    }

    @Test
    public void loginStartsNothingBeforeInitOrWithoutPermissions() throws Exception {
        // Login before init, then with empty and non-array permissions, must neither call back nor
        // start an activity for result.
        assertEquals(List.of(), run(LOGIN, "FBInit", "FBLogin []", "FBLogin public_profile"));
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledLoginReachesNativeCodeAsNotLoggedIn() throws Exception {
        // Result code 0, Activity.RESULT_CANCELED, is reported as a failed login with the message
        // user cancelled.
        assertEquals(List.of("FBOnLogin(false, \"user cancelled\")"), run("FBInit", LOGIN, "result 64206 0"));
        assertEquals(false, game.line("FBIsLoggedIn"));
    }

    @Test
    public void tokenQueriesWhileLoggedInAndAfterLogout() throws Exception {
        run("FBInit", LOGIN, "result 64206 -1");
        assertEquals(true, game.line("FBIsLoggedIn"));
        // The token string is issued by the SDK, so it is compared with the SDK's current token,
        // not a literal.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), game.line("FBGetAccessToken"));
        assertEquals(LoginManager.USER_ID, game.line("FBGetUserID"));
        assertEquals("public_profile,email", game.line("FBGetPermissionList"));
        assertEquals("", game.line("FBGetDeclinedPermissionList"));
        run("FBLogout");
        assertEquals(false, game.line("FBIsLoggedIn"));
        assertEquals("", game.line("FBGetAccessToken"));
        assertEquals("", game.line("FBGetUserID"));
        assertEquals("", game.line("FBGetPermissionList"));
        assertEquals("", game.line("FBGetDeclinedPermissionList"));
    }

    @Test
    public void expiredTokenCountsAsNoneButKeepsItsUserId() throws Exception {
        // An expiry at time 0 is already past, so login and token queries treat the token as
        // absent while the user id and declined permissions are still read from it.
        AccessToken.setCurrentAccessToken(new AccessToken("t", "42", List.of("email"), List.of("user_friends"), new Date(0)));
        assertEquals(false, game.line("FBIsLoggedIn"));
        assertEquals("", game.line("FBGetAccessToken"));
        assertEquals("42", game.line("FBGetUserID"));
        assertEquals("user_friends", game.line("FBGetDeclinedPermissionList"));
    }

    @Test
    public void friendsRequestAnswersWithTheFriendsOrTheGraphError() throws Exception {
        List<String> anonymous = run("FBRequestGetFriends");
        // Before login the Graph request still answers through FBOnAPI, with an error JSON; the
        // callback text is the assertion message.
        assertTrue(anonymous.get(0), anonymous.get(0).startsWith("FBOnAPI(\"/me/friends\", \"{\"error\":"));
        run("FBInit", LOGIN, "result 64206 -1");
        // Once logged in, the friend list answers with empty data and a total count of 0.
        assertEquals(List.of("FBOnAPI(\"/me/friends\", \"{\"data\":[],\"summary\":{\"total_count\":0}}\")"), run("FBRequestGetFriends"));
    }
}
