/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A tree of values as the database stores it: a node is a TreeMap of its children, or a leaf
 * (Boolean, Long, Double or String). An empty node is not kept, so null stands for absent.
 */
class Tree {
    /** Keys that are whole numbers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = Comparator.comparing(Tree::index, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(Comparator.naturalOrder());

    Object root;

    private static Integer index(String key) {
        if (key.isEmpty() || key.length() > 9 || key.length() > 1 && key.charAt(0) == '0')
            return null;
        for (int i = 0; i < key.length(); i++)
            if (key.charAt(i) < '0' || key.charAt(i) > '9')
                return null;
        return Integer.valueOf(key);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<String>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys;
    }

    static List<String> child(List<String> path, String relative) {
        List<String> keys = new ArrayList<String>(path);
        keys.addAll(split(relative));
        return keys;
    }

    Object get(List<String> path) {
        Object node = root;
        for (String key : path)
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    void set(List<String> path, Object value) {
        root = put(root, path, 0, store(value));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size())
            return value;
        TreeMap<String, Object> children = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = put(children.get(key), path, index + 1, value);
        if (child == null)
            children.remove(key);
        else
            children.put(key, child);
        return children.isEmpty() ? null : children;
    }

    /**
     * Turns a written value into a stored node: a list becomes children "0", "1", …, null and
     * empty children are dropped, ServerValue.TIMESTAMP becomes the current time and whole
     * numbers become Long.
     */
    private static Object store(Object value) {
        if (value instanceof List) {
            Map<String, Object> children = new HashMap<String, Object>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++)
                children.put(String.valueOf(i), list.get(i));
            value = children;
        }
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value))
                return System.currentTimeMillis();
            TreeMap<String, Object> children = new TreeMap<String, Object>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = store(entry.getValue());
                if (child != null)
                    children.put(String.valueOf(entry.getKey()), child);
            }
            return children.isEmpty() ? null : children;
        }
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9e18 ? (Object) (long) number : (Object) number;
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    /** A fresh copy of a node as callers read it: ArrayList where the keys are 0..n-1, else HashMap. */
    @SuppressWarnings("unchecked")
    static Object read(Object node) {
        if (!(node instanceof Map))
            return node;
        HashMap<String, Object> map = new HashMap<String, Object>();
        ArrayList<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            Object child = read(entry.getValue());
            map.put(entry.getKey(), child);
            if (entry.getKey().equals(String.valueOf(list.size())))
                list.add(child);
        }
        return list.size() == map.size() ? list : map;
    }
}
