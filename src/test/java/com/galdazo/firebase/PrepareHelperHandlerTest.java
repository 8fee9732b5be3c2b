/*
 * Checks the preparing bridge: following a game's node until stopped, writing a player's avatar,
 * marking a player ready, and what each call does with JSON that does not parse as an object.
 */
package com.galdazo.firebase;

import static com.galdazo.example.Example.read;
import static com.galdazo.example.Example.write;
import static com.galdazo.firebase.PrepareHelperHandler.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PrepareHelperHandlerTest extends BridgeTest
{
    @Test
    public void startListenGameFollowsTheGameUntilStopped()
    {
        write("game/g1/ready", true);
        PrepareBridgeStartListenGame("i", "g1");
        // Reported because the listener is still on; the write after the stop is not.
        write("game/g1/ready", false);
        PrepareBridgeStopListenGame("i");
        write("game/g1/ready", true);
        assertEquals(List.of("JNIPrepareBridgeListenGame(i, {\"ready\":true})", "JNIPrepareBridgeListenGame(i, {\"ready\":false})"), calls());
    }

    @Test
    public void setAvatarWritesThePlayersAvatar()
    {
        PrepareBridgeSetAvatar("g1", "u", "{\"hat\":\"red\"}");
        assertEquals(Map.of("hat", "red"), read("game/g1/player_u/avatar"));
    }

    @Test
    public void setReadyUpdatesThePlayerAndKeepsTheRest()
    {
        write("game/g1/player_u/user", Map.of("name", "U"));
        PrepareBridgeSetReady("g1", "u", "{\"hat\":\"blue\"}", 9);
        Map<?, ?> player = new HashMap<Object, Object>((Map<?, ?>) read("game/g1/player_u"));
        // time_ready is a server timestamp, stored as a Long of milliseconds, so only its type is
        // checked before the rest is compared.
        assertTrue(player.remove("time_ready") instanceof Long);
        assertEquals(Map.of("user", Map.of("name", "U"), "ready", true, "random_seed", 9L, "avatar", Map.of("hat", "blue")), player);
    }

    @Test
    public void invalidJsonDoesWhatEachCallSays()
    {
        // Unparseable user JSON leaves no player node at all.
        PairHelper3Handler.PairBridge3AddPlayerGame("g1", "v", "not json", 3, 7);
        assertNull(read("game/g1/player_v"));

        write("game/g1/player_u/avatar", Map.of("hat", "red"));
        PrepareBridgeSetAvatar("g1", "u", "{");
        // Neither a broken object nor an array replaces the avatar, but SetReady still writes
        // ready, random_seed and time_ready.
        PrepareBridgeSetReady("g1", "u", "[]", 9);
        Map<?, ?> player = (Map<?, ?>) read("game/g1/player_u");
        assertEquals(List.of(Map.of("hat", "red"), true, 9L), List.of(player.get("avatar"), player.get("ready"), player.get("random_seed")));
        assertTrue(player.get("time_ready") instanceof Long);
    }
}
