/*
 * Carries in-game traffic between players over the Realtime Database. Two listener kinds forward
 * new children to native callbacks keyed by instance_id. Touch children under
 * "game/<game_id>/touch/<user_id>" arrive as x,y coordinates, and children under
 * "game/<game_id>/action" arrive as a user, an action name and an integer value. Static maps per
 * kind hold the path and listener, so each instance has at most one of each and can detach it.
 * Deleting a game is a two-step transaction: the first call marks the node and a later call
 * removes it.
 */
package com.galdazo.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayHelper3Handler
{
    /**
     * Starting again replaces any earlier touch listener of this instance_id.
     */
    public static void PlayBridge3StartListenTouch(String instance_id, String game_id, String user_id)
    {
        PlayBridge3StopListenTouch(instance_id);
        PlayBridgeStartListenTouch_Listener listener = new PlayBridgeStartListenTouch_Listener();
        listener.instance_id = instance_id;

        String url = "game/" + game_id + "/touch/" + user_id;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(url);
        // A child listener fires onChildAdded for every child already present when it is attached,
        // and then for each new one, so existing touches are replayed first.
        ref.addChildEventListener(listener);

        // Kept so PlayBridge3StopListenTouch can rebuild the reference and remove this exact
        // listener.
        touch_url.put(instance_id, url);
        touch_listener.put(instance_id, listener);
    }

    public static void PlayBridge3StopListenTouch(String instance_id)
    {
        // An instance_id without a listener is ignored.
        if (touch_url.containsKey(instance_id) && touch_listener.containsKey(instance_id))
        {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference(touch_url.get(instance_id));
            ref.removeEventListener(touch_listener.get(instance_id));
            touch_url.remove(instance_id);
            touch_listener.remove(instance_id);
        }
    }

    static class PlayBridgeStartListenTouch_Listener implements ChildEventListener
    {
        public String instance_id;

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            if (dataSnapshot.getValue() != null)
            {
                try {
                    // Each touch child must be a map with numeric x and y; otherwise the exception
                    // is printed and the touch is dropped. Values are narrowed from double to
                    // float.
                    HashMap<String, Object> convertvalue = (HashMap<String, Object>) dataSnapshot.getValue();
                    JSONObject object = DataToData.MapToJson(convertvalue);

                    JNIPlayBridge3ListenTouch(instance_id, (float) object.getDouble("x"), (float) object.getDouble("y"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only additions are forwarded; changed, removed or moved touches are ignored, and
         * cancellation is silent.
         */
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) { }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) { }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) { }

        @Override
        public void onCancelled(DatabaseError databaseError) { }
    }

    static Map<String, String> touch_url = new HashMap<String, String>();
    static Map<String, PlayBridgeStartListenTouch_Listener> touch_listener = new HashMap<String, PlayBridgeStartListenTouch_Listener>();

    /**
     * The same pattern as touch listening, on the game's shared action list, so every player's
     * actions reach each listener.
     */
    public static void PlayBridge3StartListenAction(String instance_id, String game_id)
    {
        PlayBridge3StopListenAction(instance_id);
        PlayBridgeStartListenAction_Listener listener = new PlayBridgeStartListenAction_Listener();
        listener.instance_id = instance_id;

        String url = "game/" + game_id + "/action";

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(url);
        ref.addChildEventListener(listener);

        action_url.put(instance_id, url);
        action_listener.put(instance_id, listener);
    }

    public static void PlayBridge3StopListenAction(String instance_id)
    {
        if (action_url.containsKey(instance_id) && action_listener.containsKey(instance_id))
        {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference(action_url.get(instance_id));
            ref.removeEventListener(action_listener.get(instance_id));
            action_url.remove(instance_id);
            action_listener.remove(instance_id);
        }
    }

    static class PlayBridgeStartListenAction_Listener implements ChildEventListener
    {
        public String instance_id;

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            if (dataSnapshot.getValue() != null)
            {
                try {
                    HashMap<String, Object> convertvalue = (HashMap<String, Object>) dataSnapshot.getValue();
                    JSONObject object = DataToData.MapToJson(convertvalue);
                    // Each action child needs user_id, action and an integer value; one missing
                    // field drops the whole action.
                    JNIPlayBridge3ListenAction(instance_id, object.getString("user_id"), object.getString("action"), object.getInt("value"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) { }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) { }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) { }

        @Override
        public void onCancelled(DatabaseError databaseError) { }
    }

    static Map<String, String> action_url = new HashMap<String, String>();
    static Map<String, PlayBridgeStartListenAction_Listener> action_listener = new HashMap<String, PlayBridgeStartListenAction_Listener>();

    /**
     * The game is removed only on a second call. With "game/A" present, the first call adds
     * delete=true and the next one removes all of "game/A".
     */
    public static void PlayBridge3DeleteGame(String game_id)
    {
        PlayBridge3DeleteGame_TransactionHandler handler = new PlayBridge3DeleteGame_TransactionHandler();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("game/" + game_id);
        ref.runTransaction(handler, false);
    }

    static class PlayBridge3DeleteGame_TransactionHandler implements Transaction.Handler
    {
        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            // A missing node stays missing, and the transaction still commits.
            if (mutableData.getValue() != null)
            {
                if (mutableData.hasChild("delete"))
                {
                    mutableData.setValue(null);
                }
                else
                {
                    mutableData.child("delete").setValue(true);
                }
            }
            return Transaction.success(mutableData);
        }

        /**
         * The outcome is not reported anywhere.
         */
        @Override
        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot snapshot) { }
    }

    private static native void JNIPlayBridge3ListenTouch(String instance_id, float x, float y);
    private static native void JNIPlayBridge3ListenAction(String instance_id, String user_id, String action, int value);
}
