/*
 * Checks how TimerJsonSocket turns a get_ap_list JSON reply into AccessPoint objects, through
 * reflection rather than a live socket. Each test starts from a fresh install and then checks both
 * the parsed entries and the pairing MAC the parse stores in the Model from the reply's id.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket.AccessPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The timer's get_ap_list reply as TimerJsonSocket reads it. */
@RunWith(RobolectricTestRunner.class)
public class ApListTest {

    /**
     * Invokes receiveAccessPoints by name through reflection with the parsed JSON object, so its
     * declared visibility does not matter here.
     */
    private static AccessPoint[] read(String reply) throws Exception {
        return ReflectionHelpers.callStaticMethod(TimerJsonSocket.class, "receiveAccessPoints",
                ClassParameter.from(JSONObject.class, new JSONObject(reply)));
    }

    @Test
    public void entriesKeepWhatTheTimerSentAndDefaultTheRest() throws Exception {
        // A fresh install clears the Model, so the pairing MAC asserted below can only come from
        // this reply.
        AppTests.freshInstall();
        // Three entries are sent but only two come back: the one without an ssid is dropped.
        AccessPoint[] points = read("{\"event\":\"get_ap_list\",\"id\":\"AABBCC001199\",\"ap_list\":["
                + "{\"ssid\":\"HomeNet\",\"name\":\"Home\",\"ch\":6,\"sec\":\"wpa2\",\"rssi\":-55,\"snr\":30},"
                + "{\"name\":\"no ssid\",\"sec\":\"wep\"},"
                + "{\"ssid\":\"Cafe\"}]}");

        assertEquals("AABBCC001199", Model.getInstance().getPairingTimerMac());
        assertEquals(2, points.length);
        AccessPoint home = points[0];
        // Joining all six fields with spaces checks every value sent in one assertion.
        assertEquals("HomeNet Home 6 wpa2 -55 30", home.ssid + " " + home.name + " " + home.channel + " "
                + home.securityMode + " " + home.rssi + " " + home.snr);
        AccessPoint cafe = points[1];
        // Fields the timer left out take defaults: empty name (hence the double space), channel
        // -1, security "open", rssi 0 and snr 0.
        assertEquals("Cafe  -1 open 0 0", cafe.ssid + " " + cafe.name + " " + cafe.channel + " "
                + cafe.securityMode + " " + cafe.rssi + " " + cafe.snr);
    }

    @Test
    public void aReplyWithoutAListGivesNoneButStillNamesTheTimer() throws Exception {
        AppTests.freshInstall();
        // Without ap_list the parse returns null, yet the id is still stored as the pairing MAC.
        assertNull(read("{\"event\":\"get_ap_list\",\"id\":\"AABBCC001198\"}"));
        assertEquals("AABBCC001198", Model.getInstance().getPairingTimerMac());
    }
}
