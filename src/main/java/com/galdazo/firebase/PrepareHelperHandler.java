/*
 * Keeps at most one Firebase value listener per instance id on a "game/<game_id>" node, and
 * converts each non-null snapshot to JSON for the native callback. Starting a listener first stops
 * any earlier one for the same instance id. Both static maps are keyed by instance id and are
 * filled and emptied together. The remaining methods write a player's avatar or ready state under
 * the same game node.
 */
package com.galdazo.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrepareHelperHandler {
	/**
	 * Stores the database path each instance listens on, because removing a listener needs the
	 * same path as well as the same listener object.
	 */
	static Map<String, String> listen_url = new HashMap<String, String>();
	static Map<String, PrepareBridgeStartListenGame_Listener> listen_listener = new HashMap<String, PrepareBridgeStartListenGame_Listener>();

	public static void PrepareBridgeStartListenGame(String instance_id, String game_id) {
		// Detaching first means restarting with a new game id leaves no earlier listener still
		// firing or lost from the maps.
		PrepareBridgeStopListenGame(instance_id);
		PrepareBridgeStartListenGame_Listener listener = new PrepareBridgeStartListenGame_Listener();
		listener.instance_id = instance_id;
		String url = "game/" + game_id;
		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference ref = database.getReference(url);
		ref.addValueEventListener(listener);
		listen_url.put(instance_id, url);
		listen_listener.put(instance_id, listener);
	}

	public static void PrepareBridgeStopListenGame(String instance_id) {
		if (listen_url.containsKey(instance_id) && listen_listener.containsKey(instance_id)) {
			FirebaseDatabase database = FirebaseDatabase.getInstance();
			DatabaseReference ref = database.getReference(listen_url.get(instance_id));
			ref.removeEventListener(listen_listener.get(instance_id));
			listen_url.remove(instance_id);
			listen_listener.remove(instance_id);
		}
	}

	static class PrepareBridgeStartListenGame_Listener implements ValueEventListener {
		public String instance_id;

		@Override
		public void onCancelled(DatabaseError firebaseError) {
		}

		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			if (dataSnapshot.getValue() != null) {
				try {
					// Assumes the game node holds child keys; a scalar value throws
					// ClassCastException, which is caught below and only printed.
					HashMap<String, Object> convertobject = (HashMap<String, Object>) dataSnapshot.getValue();
					JSONObject object = DataToData.MapToJson(convertobject);
					JNIPrepareBridgeListenGame(instance_id, object.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public static void PrepareBridgeSetAvatar(String game_id, String user_id, String avatar_json) {
		FirebaseDatabase database = FirebaseDatabase.getInstance();
		// For example, game_id "g1" and user_id "42" give the path "game/g1/player_42/avatar".
		DatabaseReference ref = database.getReference("game/" + game_id + "/player_"+user_id+"/avatar");
		try {
			// setValue replaces the whole avatar node; if the JSON does not parse, nothing is
			// written.
			ref.setValue(DataToData.JsonToMap(new JSONObject(avatar_json)));
		} catch (Exception e) {
		}
	}

	public static void PrepareBridgeSetReady(String game_id, String user_id, String avatar_json, int random_seed) {
		Map<String, Object> playermap = new HashMap<String, Object>();

		playermap.put("ready", true);
		// The server fills this placeholder with its own time when the write is applied.
		playermap.put("time_ready", ServerValue.TIMESTAMP);
		playermap.put("random_seed", random_seed);
		try {
			// If avatar_json does not parse, the avatar key is left out, but the ready fields are
			// still written.
			playermap.put("avatar", DataToData.JsonToMap(new JSONObject(avatar_json)));
		} catch (Exception e) {
		}

		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference ref = database.getReference("game/" + game_id + "/player_"+user_id);
		// updateChildren writes only these keys and leaves the player's other children as they
		// are.
		ref.updateChildren(playermap);
	}

	private static native void JNIPrepareBridgeListenGame(String instance_id, String object_json);
}
