/*
 * Checks that the play bridge relays a player's touches and the game's actions, both those already
 * written when listening starts and those written later, until the listener stops. It also checks
 * that deleting a game takes two calls. Each callback line gives the instance, then the entry's
 * values.
 */
package com.galdazo.firebase;

import static com.galdazo.example.Example.point;
import static com.galdazo.example.Example.read;
import static com.galdazo.example.Example.write;
import static com.galdazo.firebase.PlayHelper3Handler.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlayHelper3HandlerTest extends BridgeTest
{
    @Test
    public void touchesAreRelayedUntilStopped()
    {
        write("game/g1/touch/u/0", point(1, 2));
        PlayBridge3StartListenTouch("i", "g1", "u");
        // 3.5 stays a Double, while 4 is stored as Long and printed without a fraction.
        write("game/g1/touch/u/1", point(3.5, 4));
        PlayBridge3StopListenTouch("i");
        write("game/g1/touch/u/2", point(5, 6));
        assertEquals(List.of("JNIPlayBridge3ListenTouch(i, 1, 2)", "JNIPlayBridge3ListenTouch(i, 3.5, 4)"), calls());
    }

    @Test
    public void actionsAreRelayedUntilStopped()
    {
        write("game/g1/action/0", Map.of("user_id", "u", "action", "jump", "value", 1));
        PlayBridge3StartListenAction("i", "g1");
        write("game/g1/action/1", Map.of("user_id", "v", "action", "hit", "value", 2));
        PlayBridge3StopListenAction("i");
        write("game/g1/action/2", Map.of("user_id", "u", "action", "jump", "value", 3));
        assertEquals(List.of("JNIPlayBridge3ListenAction(i, u, jump, 1)", "JNIPlayBridge3ListenAction(i, v, hit, 2)"), calls());
    }

    @Test
    public void aTouchWithoutYAndAnActionWithoutValueAreSkipped()
    {
        PlayBridge3StartListenTouch("i", "g1", "u");
        PlayBridge3StartListenAction("i", "g1");
        // The touch lacks y and the action lacks value, so both are skipped. The touch written
        // after still comes through, so a skipped entry does not end the listening.
        write("game/g1/touch/u/0", Map.of("x", 1));
        write("game/g1/action/0", Map.of("user_id", "u", "action", "jump"));
        write("game/g1/touch/u/1", point(7, 8));
        PlayBridge3StopListenTouch("i");
        PlayBridge3StopListenAction("i");
        assertEquals(List.of("JNIPlayBridge3ListenTouch(i, 7, 8)"), calls());
    }

    @Test
    public void stoppingWhatNeverStartedDoesNothing()
    {
        // Stops for an instance that never listened print nothing and throw nothing.
        PlayBridge3StopListenTouch("none");
        PlayBridge3StopListenAction("none");
        PairHelper3Handler.PairBridge3StopListenGame("none");
        PrepareHelperHandler.PrepareBridgeStopListenGame("none");
        assertEquals(List.of(), calls());
    }

    @Test
    public void deleteGameMarksTheGameThenRemovesIt()
    {
        write("game/g1/ready", true);
        // The first call only adds delete true beside the existing ready; the second removes the
        // whole node.
        PlayBridge3DeleteGame("g1");
        assertEquals(Map.of("ready", true, "delete", true), read("game/g1"));
        PlayBridge3DeleteGame("g1");
        assertNull(read("game/g1"));
    }
}
