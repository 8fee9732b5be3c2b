/*
 * Walks one game through every bridge in the order the game calls them: PvP pairing, joining and
 * preparing, relaying touches and actions, deleting, then pairing by key. What another device
 * would write goes in through write, so the bridges' listeners fire as they would in play. A
 * heading line precedes each stage's callback lines. point, queuedKey, write and read are also
 * used by the tests.
 */
package com.galdazo.example;

import com.galdazo.firebase.PairHelper3Handler;
import com.galdazo.firebase.PlayHelper3Handler;
import com.galdazo.firebase.PrepareHelperHandler;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the native game's part: loads the native stand-in of stubs/native, whose callbacks print
 * one line each, and calls the bridges as the game does. Writes that another player's device
 * would make go straight to the database.
 */
public class Example
{
    public static void main(String[] args)
    {
        // Must come before any bridge call, since the callbacks are native methods and would
        // otherwise throw UnsatisfiedLinkError.
        System.loadLibrary("game");

        System.out.println("-- PvP: alice is queued (is_new 1), bob's range fits hers and he joins her game (is_new 0)");
        // The queue starts empty, so alice queues her own room. bob fits both ways, his 950 within
        // her 900..1100 and her 1000 within his 800..1200, so he takes her room.
        PairHelper3Handler.PairBridge3StartPvp("alice", 1000, 900, 1100);
        PairHelper3Handler.PairBridge3StartPvp("bob", 950, 800, 1200);
        // The host's game_id is its instance_id, as the first callback says.
        String game_id = "alice";

        System.out.println("-- Prepare: both join the game, alice follows it from pairing, bob from preparing");
        // The last two arguments are stored as serial_win and random_seed, replacing any earlier
        // player_alice node.
        PairHelper3Handler.PairBridge3AddPlayerGame(game_id, "alice", "{\"name\":\"Alice\"}", 2, 11);
        PairHelper3Handler.PairBridge3StartListenGame("alice", game_id);
        PairHelper3Handler.PairBridge3AddPlayerGame(game_id, "bob", "{\"name\":\"Bob\"}", 0, 22);
        PrepareHelperHandler.PrepareBridgeStartListenGame("bob", game_id);
        PairHelper3Handler.PairBridge3SetReady(game_id);
        PrepareHelperHandler.PrepareBridgeSetAvatar(game_id, "alice", "{\"hat\":\"red\"}");
        PrepareHelperHandler.PrepareBridgeSetReady(game_id, "bob", "{\"hat\":\"blue\"}", 33);
        PairHelper3Handler.PairBridge3StopListenGame("alice");
        PrepareHelperHandler.PrepareBridgeStopListenGame("bob");

        System.out.println("-- Play: alice follows bob's touches and the game's actions");
        // Written before alice listens, yet still relayed, because starting a touch listener
        // reports the touches already there.
        write("game/" + game_id + "/touch/bob/0", point(10, 20));
        PlayHelper3Handler.PlayBridge3StartListenTouch("alice", game_id, "bob");
        PlayHelper3Handler.PlayBridge3StartListenAction("alice", game_id);
        write("game/" + game_id + "/touch/bob/1", point(30.5, 40.25));
        Map<String, Object> action = new HashMap<String, Object>();
        action.put("user_id", "bob");
        action.put("action", "jump");
        action.put("value", 3);
        write("game/" + game_id + "/action/0", action);
        PlayHelper3Handler.PlayBridge3StopListenTouch("alice");
        PlayHelper3Handler.PlayBridge3StopListenAction("alice");
        // After the stop this touch is not relayed.
        write("game/" + game_id + "/touch/bob/2", point(50, 60));

        System.out.println("-- Delete: the first call marks the game, the second removes it");
        PlayHelper3Handler.PlayBridge3DeleteGame(game_id);
        System.out.println("game/" + game_id + " delete = " + read("game/" + game_id + "/delete"));
        PlayHelper3Handler.PlayBridge3DeleteGame(game_id);
        System.out.println("game/" + game_id + " = " + read("game/" + game_id));

        System.out.println("-- Direct: carol creates a key, dave joins with a wrong one, then with hers");
        PairHelper3Handler.PairBridge3CreateDirect("carol");
        // Carol tells dave her key; here it is read from the queue.
        String key = queuedKey();
        PairHelper3Handler.PairBridge3CheckDirect("carol", "carol");
        // Keys use only the digits 1 to 9, so 00000 never matches and dave gets is_exist 0.
        PairHelper3Handler.PairBridge3JoinDirect("dave", "00000");
        PairHelper3Handler.PairBridge3JoinDirect("dave", key);
        // dave's join took the room out of the queue, so this check reports 0 and the StopDirect
        // below finds nothing to stop.
        PairHelper3Handler.PairBridge3CheckDirect("carol", "carol");
        PairHelper3Handler.PairBridge3StopDirect("carol", "carol");
    }

    /**
     * Whole coordinates are stored as Long, so point(10, 20) is relayed as 10 and 20 while 30.5
     * keeps its fraction.
     */
    public static Map<String, Object> point(double x, double y)
    {
        Map<String, Object> touch = new HashMap<String, Object>();
        touch.put("x", x);
        touch.put("y", y);
        return touch;
    }

    /** The key of the first room waiting in the direct queue. */
    public static String queuedKey()
    {
        // read returns an empty queue as null, so with no room waiting this throws
        // NullPointerException.
        return (String) ((Map<?, ?>) ((List<?>) read("queue/direct")).get(0)).get("key");
    }

    public static void write(String path, Object value)
    {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    public static Object read(String path)
    {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) { }
        });
        // Set only if onDataChange ran before addListenerForSingleValueEvent returned; a listener
        // called later leaves null here.
        return value[0];
    }
}
