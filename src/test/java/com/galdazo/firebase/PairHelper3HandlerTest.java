/*
 * Checks the pairing bridge through the callback lines it prints and the queue and game nodes it
 * leaves. Each callback line gives the instance, a 1 or 0 success flag, then the call's results,
 * with an empty string or 0 where a failed call has none. PvP rooms sit in queue/pvp with a score
 * and an inclusive range, and direct rooms sit in queue/direct with a five-digit key. A taken or
 * stopped room leaves its queue, and an empty queue reads as null.
 */
package com.galdazo.firebase;

import static com.galdazo.example.Example.queuedKey;
import static com.galdazo.example.Example.read;
import static com.galdazo.example.Example.write;
import static com.galdazo.firebase.PairHelper3Handler.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PairHelper3HandlerTest extends BridgeTest
{
    @Test
    public void startPvpQueuesARoomThatAFittingPlayerJoins()
    {
        PairBridge3StartPvp("a", 1000, 900, 1100);
        PairBridge3StartPvp("b", 950, 800, 1200);
        // a finds no room and queues a game under its own id with is_new 1; b joins it with is_new
        // 0, and the queue, now empty, reads null.
        assertEquals(List.of("JNIPairBridge3StartPvp(a, 1, a, 1)", "JNIPairBridge3StartPvp(b, 1, a, 0)"), calls());
        assertNull(read("queue/pvp"));
    }

    @Test
    public void pvpMatchHoldsBothWaysWithInclusiveBounds()
    {
        PairBridge3StartPvp("a", 1000, 900, 1100);
        PairBridge3StartPvp("b", 1101, 1000, 1000); // b takes a, a does not take b
        PairBridge3StartPvp("c", 1100, 1001, 1200); // a takes c, c does not take a
        PairBridge3StartPvp("d", 1100, 1000, 1000); // both, on the bounds
        // subList(1, 4) skips a's own line. d fits a only on the bounds: 1100 is a's high, and a's
        // 1000 is d's low and high. The scores of b and c lie outside d's range, so d joins a.
        assertEquals(List.of("JNIPairBridge3StartPvp(b, 1, b, 1)", "JNIPairBridge3StartPvp(c, 1, c, 1)",
                "JNIPairBridge3StartPvp(d, 1, a, 0)"), calls().subList(1, 4));
    }

    @Test
    public void pvpRoomsThatDoNotFitStayQueuedAndTheNewOneIsAppended()
    {
        List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();
        rooms.add(Map.of("game_id", "x"));
        rooms.add(Map.of("game_id", "y", "score", 5L, "low", 0L, "high", 10L));
        write("queue/pvp", rooms);
        // x has no score or range and y's score 5 lies outside 400..600, so neither is taken; z
        // goes to index 2, the others stay as written, and whole numbers read back as Long.
        PairBridge3StartPvp("z", 500, 400, 600);
        assertEquals(List.of("JNIPairBridge3StartPvp(z, 1, z, 1)"), calls());
        rooms.add(Map.of("game_id", "z", "score", 500L, "low", 400L, "high", 600L));
        assertEquals(rooms, read("queue/pvp"));
    }

    @Test
    public void stopPvpRemovesTheRoom()
    {
        PairBridge3StartPvp("a", 1000, 900, 1100);
        PairBridge3StopPvp("a", "a");
        // The line after a's start gives the instance, success 1 and is_stop 1.
        assertEquals("JNIPairBridge3StopPvp(a, 1, 1)", calls().get(1));
        assertNull(read("queue/pvp"));
    }

    @Test
    public void stoppingAnUnknownGameReportsNoStop()
    {
        PairBridge3StopPvp("i", "a");
        PairBridge3StartPvp("a", 1000, 900, 1100);
        PairBridge3CreateDirect("h");
        calls();
        // No queued room has game_id other, so both stops report 0 and each queue keeps its one
        // room; the earlier stop on an empty queue was dropped with the setup lines.
        PairBridge3StopPvp("i", "other");
        PairBridge3StopDirect("i", "other");
        assertEquals(List.of("JNIPairBridge3StopPvp(i, 1, 0)", "JNIPairBridge3StopDirect(i, 1, 0)"), calls());
        assertEquals(1, ((List<?>) read("queue/pvp")).size());
        assertEquals(1, ((List<?>) read("queue/direct")).size());
    }

    @Test
    public void createDirectQueuesAFiveDigitKey()
    {
        PairBridge3CreateDirect("h");
        String key = queuedKey();
        // Each digit is 1 to 9, never 0, which leaves 9^5 = 59049 possible keys.
        assertTrue(key.matches("[1-9]{5}"));
        assertEquals(List.of("JNIPairBridge3CreateDirect(h, 1, h, " + key + ")"), calls());
        assertEquals(List.of(Map.of("game_id", "h", "key", key)), read("queue/direct"));
    }

    @Test
    public void directKeysAreNotOnesAlreadyQueued()
    {
        // All but one in twelve of the 59049 keys are taken; a draw that skipped the check would
        // land on a taken one eleven times in twelve.
        List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();
        Set<String> taken = new HashSet<String>();
        for (int n = 0; n < 59049; n++) {
            String key = "";
            // Writes n in base 9, lowest digit first, with each digit raised by one: n = 10 gives
            // 10 % 9 = 1, then 1, then zeros, so the key is 22111.
            for (int digit = 0, rest = n; digit < 5; digit++, rest /= 9)
                key += rest % 9 + 1;
            if (n % 12 != 0) {
                rooms.add(Map.of("game_id", "g" + n, "key", key));
                taken.add(key);
            }
        }
        write("queue/direct", rooms);
        for (String host : List.of("h1", "h2", "h3")) {
            PairBridge3CreateDirect(host);
            List<?> queue = (List<?>) read("queue/direct");
            // The new room is the last queue entry; add returns false if its key was already
            // queued or was given to an earlier host in this loop.
            assertTrue(taken.add((String) ((Map<?, ?>) queue.get(queue.size() - 1)).get("key")));
        }
    }

    @Test
    public void joinDirectClaimsTheRoomOfTheKey()
    {
        PairBridge3CreateDirect("h");
        PairBridge3JoinDirect("g", queuedKey());
        // is_exist 1 and the host's game_id h; the claimed room then leaves the queue.
        assertEquals("JNIPairBridge3JoinDirect(g, 1, 1, h)", calls().get(1));
        assertNull(read("queue/direct"));
    }

    @Test
    public void joiningWithAnUnknownKeyTakesNothing()
    {
        PairBridge3JoinDirect("g", "12345");
        PairBridge3CreateDirect("h");
        Object queue = read("queue/direct");
        // The first join met an empty queue; this one meets h's room but no matching key. calls
        // index 1 is h's create line, so indices 0 and 2 hold the joins.
        PairBridge3JoinDirect("g", "00000");
        List<String> calls = calls();
        assertEquals(List.of("JNIPairBridge3JoinDirect(g, 1, 0, )", "JNIPairBridge3JoinDirect(g, 1, 0, )"),
                List.of(calls.get(0), calls.get(2)));
        assertEquals(queue, read("queue/direct"));
    }

    @Test
    public void checkDirectTellsWhetherTheRoomIsStillQueued()
    {
        PairBridge3CheckDirect("h", "h");
        PairBridge3CreateDirect("h");
        PairBridge3CheckDirect("h", "h");
        PairBridge3JoinDirect("g", queuedKey());
        PairBridge3CheckDirect("h", "h");
        // 0 before the create, 1 while the room is queued, 0 after g claims it; the odd indices
        // are the create and join lines.
        List<String> calls = calls();
        assertEquals(List.of("JNIPairBridge3CheckDirect(h, 1, 0)", "JNIPairBridge3CheckDirect(h, 1, 1)",
                "JNIPairBridge3CheckDirect(h, 1, 0)"), List.of(calls.get(0), calls.get(2), calls.get(4)));
    }

    @Test
    public void stopDirectRemovesTheRoom()
    {
        PairBridge3CreateDirect("h");
        PairBridge3StopDirect("h", "h");
        assertEquals("JNIPairBridge3StopDirect(h, 1, 1)", calls().get(1));
        assertNull(read("queue/direct"));
    }

    @Test
    public void failedTransactionsReportFailureWithEmptyValues()
    {
        // Each handler's fields are filled as a successful run would leave them, so the empty and
        // 0 values expected below show that a failed transaction does not pass them on.
        PairBridge3StartPvp_TransactionHandler start = new PairBridge3StartPvp_TransactionHandler();
        start.instance_id = "i";
        start.game_id = "g";
        start.is_new = true;
        PairBridge3StopPvp_TransactionHandler stopPvp = new PairBridge3StopPvp_TransactionHandler();
        stopPvp.instance_id = "i";
        stopPvp.is_stop = true;
        PairBridge3CreateDirect_TransactionHandler create = new PairBridge3CreateDirect_TransactionHandler();
        create.instance_id = "i";
        create.key = "12345";
        PairBridge3JoinDirect_TransactionHandler join = new PairBridge3JoinDirect_TransactionHandler();
        join.instance_id = "i";
        join.game_id = "g";
        join.is_exist = true;
        PairBridge3StopDirect_TransactionHandler stopDirect = new PairBridge3StopDirect_TransactionHandler();
        stopDirect.instance_id = "i";
        stopDirect.is_stop = true;
        // An error with committed true, then no error with committed false: both must report
        // success 0.
        for (DatabaseError error : new DatabaseError[] { new DatabaseError(), null }) {
            boolean committed = error != null;
            start.onComplete(error, committed, null);
            stopPvp.onComplete(error, committed, null);
            create.onComplete(error, committed, null);
            join.onComplete(error, committed, null);
            stopDirect.onComplete(error, committed, null);
            assertEquals(List.of("JNIPairBridge3StartPvp(i, 0, , 0)", "JNIPairBridge3StopPvp(i, 0, 0)",
                    "JNIPairBridge3CreateDirect(i, 0, , )", "JNIPairBridge3JoinDirect(i, 0, 0, )",
                    "JNIPairBridge3StopDirect(i, 0, 0)"), calls());
        }
    }

    @Test
    public void setReadyMarksTheGame()
    {
        PairBridge3SetReady("g1");
        assertEquals(true, read("game/g1/ready"));
    }

    @Test
    public void addPlayerGameWritesThePlayer()
    {
        // This child is gone afterwards, so the player node is replaced, not merged.
        write("game/g1/player_u/old", 1);
        PairBridge3AddPlayerGame("g1", "u", "{\"name\":\"U\",\"items\":[1,2]}", 3, 7);
        // JSON integers inside the user object come back as Long, like the two number arguments.
        assertEquals(Map.of("user", Map.of("name", "U", "items", List.of(1L, 2L)), "serial_win", 3L, "random_seed", 7L),
                read("game/g1/player_u"));
    }

    @Test
    public void startListenGameFollowsTheGameUntilStopped()
    {
        write("game/g1/ready", true);
        // The game already exists, so the listener reports it at once. The delete write is
        // reported again, and the write after the stop reaches nothing.
        PairBridge3StartListenGame("i", "g1");
        write("game/g1/delete", true);
        PairBridge3StopListenGame("i");
        write("game/g1/ready", false);
        assertEquals(List.of("JNIPairBridge3ListenGame(i, {\"ready\":true})",
                "JNIPairBridge3ListenGame(i, {\"ready\":true,\"delete\":true})"), calls());
        // Stopping also drops the instance's entry from listen_url.
        assertFalse(listen_url.containsKey("i"));
    }
}
