/*
 * Checks the OneSignal bridge. Init needs both project_number and the app id. After that, ids,
 * tags, subscription and notification posts answer through native callbacks. player reads the
 * player id out of the ids callback, and post addresses a notification to it. A post to a
 * subscribed player gives a received callback and then the post result. A later tap line opens
 * that same notification. Tags need init, and each tag callback carries the whole tag set.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneSignalTest extends GameTest {
    /**
     * Both keys are present; without project_number init gives no ids.
     */
    static final String INIT = "OneSignalInit {\"android\":{\"OneSignal\":{\"project_number\":\"123456\",\"id\":\"5eb5a37e-b458-11e3-ac11-000c2940e62c\"}}}";

    private String player() throws Exception {
        // Both ids are 36 characters of lowercase hex digits and hyphens; group 1, the first one,
        // is the player id.
        Matcher ids = Pattern.compile("OneSignalOnIdsAvailable\\(\"([-0-9a-f]{36})\", \"[-0-9a-f]{36}\"\\)")
                .matcher(run("OneSignalIdsAvailable").get(0));
        // matches needs the whole callback to fit the pattern, so any extra text fails here.
        assertTrue(ids.matches());
        return ids.group(1);
    }

    private static String post(String player) {
        return "OneSignalPostNotification {\"contents\":{\"en\":\"Hi\"},\"headings\":{\"en\":\"News\"},\"include_player_ids\":[\"" + player + "\"]}";
    }

    @Test
    public void idsAreAvailableAfterInitAndStayTheSame() throws Exception {
        // Without project_number neither init nor an ids query calls back.
        assertEquals(List.of(), run("OneSignalInit {\"android\":{\"OneSignal\":{\"id\":\"5eb5a37e-b458-11e3-ac11-000c2940e62c\"}}}", "OneSignalIdsAvailable"));
        List<String> waiting = run(INIT);
        // A query after init answers exactly as init did, so the ids stay the same.
        assertEquals(waiting, run("OneSignalIdsAvailable"));
        player();
    }

    @Test
    public void tagsAreSentReadAndDeletedAndNeedInit() throws Exception {
        // Before init a tag is refused with a message, not queued.
        assertEquals(List.of("OneSignalOnSendTag(false, \"level\", \"OneSignal is not initialized: no player to tag\")"),
                run("OneSignalSendTag level 3"));
        run(INIT);
        assertEquals(List.of("OneSignalOnGetTags(\"{}\")"), run("OneSignalGetTags"));
        // The callback carries the whole tag set after the change, with the value as a string.
        assertEquals(List.of("OneSignalOnSendTag(true, \"level\", \"{\"level\":\"3\"}\")"), run("OneSignalSendTag level 3"));
        assertEquals(List.of("OneSignalOnGetTags(\"{\"level\":\"3\"}\")"), run("OneSignalGetTags"));
        // Deleting the only tag leaves the set empty, {}.
        assertEquals(List.of("OneSignalOnSendTag(true, \"level\", \"{}\")"), run("OneSignalDeleteTag level"));
    }

    @Test
    public void postedNotificationIsReceivedAndATapOpensIt() throws Exception {
        run(INIT);
        List<String> calls = run(post(player()));
        assertEquals(2, calls.size());
        // The received notification maps headings to title and contents to body.
        assertTrue(calls.get(0), calls.get(0).contains("\"title\":\"News\",\"body\":\"Hi\""));
        // The post result carries a notification id and exactly one recipient.
        assertTrue(calls.get(1), calls.get(1).matches("OneSignalOnPostNotification\\(true, \"\\{\"id\":\"[-0-9a-f]{36}\",\"recipients\":1}\"\\)"));
        List<String> opened = run("tap");
        assertEquals(1, opened.size());
        String received = calls.get(0).substring("OneSignalOnNotificationReceived(\"".length(), calls.get(0).length() - 2);
        String notification = opened.get(0).substring("OneSignalOnNotificationOpened(\"".length(), opened.get(0).length() - 2);
        // The opened callback wraps the received notification JSON under notification, compared as
        // text.
        assertEquals(received, new JSONObject(notification).getJSONObject("notification").toString());
    }

    @Test
    public void badPostsFail() throws Exception {
        run(INIT);
        // A post without contents is refused with that error.
        assertEquals(List.of("OneSignalOnPostNotification(false, \"{\"errors\":[\"Notification contents must be given\"]}\")"),
                run("OneSignalPostNotification {\"include_player_ids\":[\"" + player() + "\"]}"));
        // Text that is not JSON still answers through the callback, with an errors list.
        assertTrue(run("OneSignalPostNotification hi").get(0).startsWith("OneSignalOnPostNotification(false, \"{\"errors\":"));
    }

    @Test
    public void unsubscribedPlayerGetsNothingUntilSubscribedAgain() throws Exception {
        // The email is checked only through the OneSignal log.
        run(INIT, "OneSignalSetEmail a@b.c");
        String player = player();
        assertEquals(List.of("OneSignalOnPostNotification(false, \"{\"errors\":[\"All included players are not subscribed\"]}\")"),
                run("OneSignalSetSubscription false", post(player)));
        // Subscribing again brings back both the received and the post-result callbacks.
        assertEquals(2, run("OneSignalSetSubscription true", post(player)).size());
        assertTrue(logs("OneSignal").contains("email a@b.c"));
    }
}
