/*
 * Matchmaking over the Realtime Database, using two queues plus per-game nodes. A player entering
 * "queue/pvp" either claims a waiting entry whose score range fits theirs or appends an entry of
 * their own. Entries in "queue/direct" are found by a random five-digit key, which a second player
 * enters to claim the entry. Each queue change runs as a transaction whose handler records its
 * outcome in fields, and onComplete reports those through a native callback keyed by instance_id.
 * After pairing, callers write players and a ready flag under "game/<id>" and watch that node
 * through one listener per instance_id, held in two static maps.
 */
package com.galdazo.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PairHelper3Handler
{
    /**
     * Starts an asynchronous transaction on "queue/pvp"; the result reaches native code through
     * JNIPairBridge3StartPvp, not through a return value. low and high bound the opponent scores
     * this player accepts.
     */
    public static void PairBridge3StartPvp(String instance_id, int score, int low, int high)
    {
        PairBridge3StartPvp_TransactionHandler handler = new PairBridge3StartPvp_TransactionHandler();
        handler.instance_id = instance_id;
        handler.score = score;
        handler.low = low;
        handler.high = high;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("queue/pvp");
        // Passing false keeps local listeners from seeing the intermediate values written while
        // the transaction retries.
        ref.runTransaction(handler, false);
    }

    /**
     * The fields carry both inputs and results. doTransaction may run several times against
     * different snapshots of the queue, and each run sets game_id and is_new, so onComplete
     * reports what the last run chose.
     */
    static class PairBridge3StartPvp_TransactionHandler implements Transaction.Handler {
        public String instance_id;
        public String game_id;
        public int score;
        public int low;
        public int high;
        public boolean is_new;

        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            // The queue is one list of maps, each with game_id, score, low and high.
            if (mutableData.getValue() != null) {
                // case : already exist room
                GenericTypeIndicator<List<Map<String, Object>>> t = new GenericTypeIndicator<List<Map<String, Object>>>() {};
                List<Map<String, Object>> room_list = mutableData.getValue(t);
                boolean is_join_other_game = false;

                for (Map<String, Object> mapobj : room_list)
                {
                    JSONObject otherobj = DataToData.MapToJson(mapobj);

                    // A match needs both ranges to hold, bounds inclusive: the entry's score
                    // within [low, high] and this player's score within the entry's [low, high].
                    // For example, score 1200 with range 1000–1400 matches an entry with score
                    // 1300 and range 1100–1250, but not one with range 1250–1500. An entry that is
                    // missing a field throws and is skipped.
                    try {
                        // check condition
                        if (otherobj.getInt("score") < low || otherobj.getInt("score") > high
                                || score < otherobj.getInt("low") || score > otherobj.getInt("high"))
                            continue;

                        // On joining, the waiting entry's game_id becomes this player's game, and
                        // the entry is removed so no one else can claim it. The break ends
                        // iteration right after the list is modified. Entries are scanned in list
                        // order, so the earliest compatible one is taken.
                        is_new = false;
                        game_id = otherobj.getString("game_id");
                        room_list.remove(mapobj);
                        is_join_other_game = true;
                        break;
                    } catch (Exception e) {
                        // ignored
                    }
                }

                // With no compatible entry, this player waits in the queue with its own
                // instance_id as the game id.
                if (!is_join_other_game)
                {
                    // new game
                    is_new = true;
                    game_id = instance_id;
                    Map<String, Object> roommap = new HashMap<String, Object>();
                    roommap.put("game_id", game_id);
                    roommap.put("score", score);
                    roommap.put("low", low);
                    roommap.put("high", high);
                    room_list.add(roommap);
                }
                // Written back in both cases: either without the claimed entry or with the new one
                // appended.
                mutableData.setValue(room_list);
            }
            else {
                // A missing queue is handled like a queue with no match, so the list starts with
                // this player's entry.
                is_new = true;
                game_id = instance_id;
                Map<String, Object> roommap = new HashMap<String, Object>();
                roommap.put("game_id", game_id);
                roommap.put("score", score);
                roommap.put("low", low);
                roommap.put("high", high);
                List<Map<String, Object>> room_list = new ArrayList<Map<String, Object>>();
                room_list.add(roommap);
                mutableData.setValue(room_list);
            }

            // Always commits; a concurrent write by another client makes the library rerun
            // doTransaction rather than abort here.
            return Transaction.success(mutableData);
        }

        /**
         * On an error, or when nothing was committed, reports is_success 0 and an empty game_id.
         * Otherwise it reports 1, the chosen game_id, and is_new 1 when this player created the
         * entry and waits for an opponent.
         */
        @Override
        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot snapshot) {
            if (firebaseError != null || !committed) {
                JNIPairBridge3StartPvp(instance_id, 0, "", 0);
            } else {
                JNIPairBridge3StartPvp(instance_id, 1, game_id, is_new ? 1 : 0);
            }
        }
    }

    /**
     * Removes a waiting pvp entry by game_id; is_stop reports whether an entry was found and
     * removed.
     */
    public static void PairBridge3StopPvp(String instance_id, String game_id)
    {
        PairBridge3StopPvp_TransactionHandler handler = new PairBridge3StopPvp_TransactionHandler();
        handler.instance_id = instance_id;
        handler.game_id = game_id;
        handler.is_stop = false;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("queue/pvp");
        ref.runTransaction(handler, false);
    }

    static class PairBridge3StopPvp_TransactionHandler implements Transaction.Handler {
        public String instance_id;
        public String game_id;
        public boolean is_stop;

        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            if (mutableData.getValue() != null)
            {
                GenericTypeIndicator<List<Map<String, Object>>> t = new GenericTypeIndicator<List<Map<String, Object>>>() {};
                List<Map<String, Object>> room_list = mutableData.getValue(t);

                for (Map<String, Object> mapobj : room_list)
                {
                    JSONObject otherobj = DataToData.MapToJson(mapobj);

                    try {
                        // Entries whose game_id differs or is missing are skipped; only the first
                        // match is removed.
                        if (!otherobj.getString("game_id").equals(game_id))
                            continue;

                        room_list.remove(mapobj);
                        is_stop = true;
                        break;
                    } catch (Exception e) {
                        // ignored
                    }
                }

                // Written back even when nothing matched, in which case the queue keeps its
                // content.
                mutableData.setValue(room_list);
            }

            return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot snapshot) {
            if (firebaseError != null || !committed) {
                JNIPairBridge3StopPvp(instance_id, 0, 0);
            } else {
                JNIPairBridge3StopPvp(instance_id, 1, is_stop ? 1 : 0);
            }
        }
    }

    /**
     * Opens a direct room by appending an entry that has this instance's id as game_id and a fresh
     * key another player can enter to join.
     */
    public static void PairBridge3CreateDirect(String instance_id)
    {
        PairBridge3CreateDirect_TransactionHandler handler = new PairBridge3CreateDirect_TransactionHandler();
        handler.instance_id = instance_id;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("queue/direct");
        ref.runTransaction(handler, false);
    }

    static class PairBridge3CreateDirect_TransactionHandler implements Transaction.Handler {
        public String instance_id;
        public String key;

        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            // An absent queue cannot hold a duplicate, so the first key drawn is used without
            // checking.
            if (mutableData.getValue() == null)
            {
                key = GetRandomKey();
                Map<String, Object> roommap = new HashMap<String, Object>();
                roommap.put("game_id", instance_id);
                roommap.put("key", key);
                List<Map<String, Object>> room_list = new ArrayList<Map<String, Object>>();
                room_list.add(roommap);
                mutableData.setValue(room_list);
            }
            else
            {
                GenericTypeIndicator<List<Map<String, Object>>> t = new GenericTypeIndicator<List<Map<String, Object>>>() {};
                List<Map<String, Object>> room_list = mutableData.getValue(t);

                key = "";

                // Draws keys until none of the existing entries has the same key; a draw repeats
                // only when its key is already in the list.
                for (boolean again = true; again; ) {
                    key = GetRandomKey();
                    again = false;

                    for (Map<String, Object> mapobj : room_list) {
                        JSONObject otherobj = DataToData.MapToJson(mapobj);

                        try {
                            if (!otherobj.getString("key").equals(key))
                                continue;
                            again = true;
                            break;
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }

                Map<String, Object> roommap = new HashMap<String, Object>();
                roommap.put("game_id", instance_id);
                roommap.put("key", key);
                room_list.add(roommap);
                mutableData.setValue(room_list);
            }

            return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot snapshot) {
            if (firebaseError != null || !committed) {
                JNIPairBridge3CreateDirect(instance_id, 0, "", "");
            } else {
                // The reported game_id equals instance_id, since the created entry names this
                // instance as the game.
                JNIPairBridge3CreateDirect(instance_id, 1, instance_id, key);
            }
        }
    }

    /**
     * Looks up a direct room by key; a match removes the entry and returns its game_id, which
     * pairs the two players.
     */
    public static void PairBridge3JoinDirect(String instance_id, String key)
    {
        PairBridge3JoinDirect_TransactionHandler handler = new PairBridge3JoinDirect_TransactionHandler();
        handler.instance_id = instance_id;
        handler.key = key;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("queue/direct");
        ref.runTransaction(handler, false);
    }

    static class PairBridge3JoinDirect_TransactionHandler implements Transaction.Handler {
        public String instance_id;
        public String key;
        public String game_id;
        public boolean is_exist;

        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            // With a missing queue there is nothing to join. Returning success without a change
            // still commits, so onComplete reports success with is_exist 0.
            if (mutableData.getValue() == null)
                is_exist = false;
            else
            {
                GenericTypeIndicator<List<Map<String, Object>>> t = new GenericTypeIndicator<List<Map<String, Object>>>() {};
                List<Map<String, Object>> room_list = mutableData.getValue(t);
                boolean pair = false;

                for (Map<String, Object> mapobj : room_list)
                {
                    JSONObject otherobj = DataToData.MapToJson(mapobj);

                    try {
                        if (!otherobj.getString("key").equals(key))
                            continue;

                        is_exist = true;
                        game_id = otherobj.getString("game_id");
                        room_list.remove(mapobj);
                        // setValue runs only on a match, so a miss leaves the queue as it was.
                        mutableData.setValue(room_list);
                        pair = true;
                        break;
                    } catch (Exception e) {
                        // ignored
                    }
                }

                // Set on each run, since a rerun may find that another joiner has already taken
                // the entry.
                if (!pair)
                    is_exist = false;
            }

            return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot snapshot) {
            if (firebaseError != null || !committed) {
                JNIPairBridge3JoinDirect(instance_id, 0, 0, "");
            } else {
                // is_success 1 with is_exist 0 means the lookup worked but no room has that key;
                // game_id is passed only on a match.
                if (!is_exist)
                    JNIPairBridge3JoinDirect(instance_id, 1, 0, "");
                else
                    JNIPairBridge3JoinDirect(instance_id, 1, 1, game_id);
            }
        }
    }

    /**
     * A single read of "queue/direct" that reports whether an entry with this game_id is still
     * waiting; it changes nothing and uses no transaction.
     */
    public static void PairBridge3CheckDirect(String instance_id, String game_id)
    {
        PairBridge3CheckDirect_EventListener listener = new PairBridge3CheckDirect_EventListener();
        listener.instance_id = instance_id;
        listener.game_id = game_id;
        listener.is_exist = false;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("queue/direct");
        ref.addListenerForSingleValueEvent(listener);
    }

    static class PairBridge3CheckDirect_EventListener implements ValueEventListener
    {
        public String instance_id;
        public String game_id;
        public boolean is_exist;

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            GenericTypeIndicator<List<Map<String, Object>>> t = new GenericTypeIndicator<List<Map<String, Object>>>() {};
            List<Map<String, Object>> room_list = dataSnapshot.getValue(t);

            // A missing queue gives null; both null and an empty list report is_success 1 with
            // is_exist 0.
            if (room_list != null && room_list.size() > 0)
            {
                for (Map<String, Object> mapobj : room_list)
                {
                    JSONObject otherobj = DataToData.MapToJson(mapobj);

                    try {
                        if (otherobj.getString("game_id").equals(game_id))
                        {
                            is_exist = true;
                            break;
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

            JNIPairBridge3CheckDirect(instance_id, 1, is_exist ? 1 : 0);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A failed or denied read reports is_success 0.
            JNIPairBridge3CheckDirect(instance_id, 0, 0);
        }
    }

    /**
     * The same removal as for pvp, on the direct queue: the waiting entry with a matching game_id
     * is taken out, so no one can join it with its key.
     */
    public static void PairBridge3StopDirect(String instance_id, String game_id)
    {
        PairBridge3StopDirect_TransactionHandler handler = new PairBridge3StopDirect_TransactionHandler();
        handler.instance_id = instance_id;
        handler.game_id = game_id;
        handler.is_stop = false;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("queue/direct");
        ref.runTransaction(handler, false);
    }

    static class PairBridge3StopDirect_TransactionHandler implements Transaction.Handler {
        public String instance_id;
        public String game_id;
        public boolean is_stop;

        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            if (mutableData.getValue() != null)
            {
                GenericTypeIndicator<List<Map<String, Object>>> t = new GenericTypeIndicator<List<Map<String, Object>>>() {};
                List<Map<String, Object>> room_list = mutableData.getValue(t);

                for (Map<String, Object> mapobj : room_list)
                {
                    JSONObject otherobj = DataToData.MapToJson(mapobj);

                    try {
                        if (!otherobj.getString("game_id").equals(game_id))
                            continue;

                        room_list.remove(mapobj);
                        is_stop = true;
                        break;
                    } catch (Exception e) {
                        // ignored
                    }
                }

                mutableData.setValue(room_list);
            }

            return Transaction.success(mutableData);
        }

        @Override
        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot snapshot) {
            if (firebaseError != null || !committed) {
                JNIPairBridge3StopDirect(instance_id, 0, 0);
            } else {
                JNIPairBridge3StopDirect(instance_id, 1, is_stop ? 1 : 0);
            }
        }
    }

    /**
     * Writes true under "game/<game_id>/ready" as a plain write, with no transaction and no
     * completion callback.
     */
    public static void PairBridge3SetReady(String game_id)
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("game/" + game_id + "/ready");
        ref.setValue(true);
    }

    /**
     * Stores one player under "game/<game_id>/player_<user_id>": the parsed player JSON as "user",
     * plus serial_win and random_seed.
     */
    public static void PairBridge3AddPlayerGame(String game_id, String user_id, String playerjsonparam, int serial_win, int random_seed)
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("game/" + game_id + "/player_" + user_id);
        Map<String, Object> playermap = new HashMap<String, Object>();

        // If playerjsonparam is not valid JSON, the exception skips the remaining puts, and
        // playermap is written without them.
        try {
            playermap.put("user", DataToData.JsonToMap(new JSONObject(playerjsonparam)));
            playermap.put("serial_win", serial_win);
            playermap.put("random_seed", random_seed);
        } catch (Exception e) {
            // ignored
        }

        ref.setValue(playermap);
    }

    /**
     * Removing any earlier listener first keeps at most one game listener per instance_id.
     */
    public static void PairBridge3StartListenGame(String instance_id, String game_id)
    {
        PairBridge3StopListenGame(instance_id);
        PairBridge3StartListenGame_Listener listener = new PairBridge3StartListenGame_Listener();
        listener.instance_id = instance_id;

        String url = "game/" + game_id;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(url);
        ref.addValueEventListener(listener);

        // The path and listener are stored so PairBridge3StopListenGame can later rebuild the
        // reference and detach the same listener.
        listen_url.put(instance_id, url);
        listen_listener.put(instance_id, listener);
    }

    /**
     * Does nothing for an instance_id that is not listening; the start and stop methods fill and
     * clear both maps together.
     */
    public static void PairBridge3StopListenGame(String instance_id)
    {
        if (listen_url.containsKey(instance_id) && listen_listener.containsKey(instance_id))
        {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference(listen_url.get(instance_id));
            ref.removeEventListener(listen_listener.get(instance_id));
            listen_url.remove(instance_id);
            listen_listener.remove(instance_id);
        }
    }

    /**
     * Sends the whole game node to native code as a JSON string when attached and after each
     * change under it.
     */
    static class PairBridge3StartListenGame_Listener implements ValueEventListener
    {
        public String instance_id;

        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            // An absent or deleted game node sends nothing.
            if (dataSnapshot.getValue() != null)
            {
                try {
                    // A node that is not a map throws here; the error is printed and no callback
                    // is made.
                    HashMap<String, Object> convertobject = (HashMap<String, Object>) dataSnapshot.getValue();
                    JSONObject object = DataToData.MapToJson(convertobject);
                    JNIPairBridge3ListenGame(instance_id, object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError firebaseError)
        {

        }
    }

    /**
     * Static maps shared by all callers and keyed by instance_id.
     */
    static Map<String, String> listen_url = new HashMap<String, String>();
    static Map<String, PairBridge3StartListenGame_Listener> listen_listener = new HashMap<String, PairBridge3StartListenGame_Listener>();

    private static final SecureRandom key_random = new SecureRandom();

    /**
     * Builds a five-character string of digits 1–9, since nextInt(9) yields 0–8 and 1 is added, so
     * zero never appears. That gives 9^5 = 59049 distinct keys. For example, draws 2, 6, 0, 8, 4
     * give "37195".
     */
    static String GetRandomKey()
    {
        String key = "";
        for (int x = 0; x < 5; x++)
            key += (key_random.nextInt(9) + 1);
        return key;
    }

    // JNI
    private static native void JNIPairBridge3StartPvp(String instance_id, int is_success, String game_id, int is_new);
    private static native void JNIPairBridge3StopPvp(String instance_id, int is_success, int is_stop);
    private static native void JNIPairBridge3CreateDirect(String instance_id, int is_success, String game_id, String key);
    private static native void JNIPairBridge3JoinDirect(String instance_id, int is_success, int is_exist, String game_id);
    private static native void JNIPairBridge3CheckDirect(String instance_id, int is_success, int is_exist);
    private static native void JNIPairBridge3StopDirect(String instance_id, int is_success, int is_stop);
    private static native void JNIPairBridge3ListenGame(String instance_id, String json_data);
}
