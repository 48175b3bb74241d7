package com.selbevio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.selbevio.android.backend.GoBackend;

import java.util.Map;

public class CustomSettings extends ContentProvider {
    /**
     * Any URI under the authority with exactly two path segments matches and yields my_id; every
     * other URI gets NO_MATCH, which each provider method checks for.
     */
    private static UriMatcher uri_match = new UriMatcher(UriMatcher.NO_MATCH);
    private static String my_uri = "com.selbevio.android.PROVIDER";
    private static int my_id = 7774;
    /**
     * Guards the lazy setup of the static URI; client calls and the provider's onCreate share this
     * flag within one process.
     */
    static boolean was_initialized = false;
    public static Uri URI;
    /**
     * Buffer filled by every put call and never cleared, so each insert resends all keys put so
     * far through this instance, not only the newest one.
     */
    private ContentValues values = new ContentValues();
    /**
     * The id_ prefixes are type tags sent as the second path segment; query compares against them
     * to choose which SharedPreferences getter to use.
     */
    private static String id_i = "id_i_";
    private static String id_f = "id_f_";
    private static String id_s = "id_s_";
    private static String id_b = "id_b_";
    private static String id_l = "id_l_";
    static {
        uri_match.addURI(my_uri, "*/*", my_id);
    }
    /**
     * Set only by the one-argument constructor; the client methods dereference it, while the
     * provider methods use getContext() instead.
     */
    private Context context;

    /**
     * Android instantiates providers through the public no-argument constructor, so this instance
     * has no context field and serves only the provider overrides.
     */
    public CustomSettings() {

    }

    public CustomSettings(Context context) {
        this.context = context;
    }

    // Pushes all values collected so far through the provider into the shared preferences.
    private void apply() {
        // The key and type segments exist only so the URI has two segments and matches; insert
        // never reads them and writes every entry in values.
        context.getContentResolver().insert(
            CustomSettings.getUriForValues(context, "tmy_key", "tmy_type"), values
        );
    }

    private void commit() {
        apply();
    }

    /**
     * Returns true only when the first row's int is above 0, matching the 1/0 that query writes; a
     * null cursor or an empty one (key absent) yields defValue, and the cursor is always closed.
     */
    private static boolean getBooleanValue(Cursor cursor, boolean defValue) {
        if (cursor != null) {
            boolean v = defValue;
            if (cursor.moveToFirst()) {
                v = cursor.getInt(0) > 0;
            }
            cursor.close();
            return v;
        }
        return defValue;
    }

    /**
     * The same pattern as the boolean reader: first row, column 0, else defValue, with the cursor
     * closed once it has been read.
     */
    private static int getIntValue(Cursor cursor, int defValue) {
        if (cursor != null) {
            int v = defValue;
            if (cursor.moveToFirst()) {
                v = cursor.getInt(0);
            }
            cursor.close();
            return v;
        }
        return defValue;
    }

    private static long getLongValue(Cursor cursor, long defValue) {
        if (cursor != null) {
            long v = defValue;
            if (cursor.moveToFirst()) {
                v = cursor.getLong(0);
            }
            cursor.close();
            return v;
        }
        return defValue;
    }

    private static String getStringValue(Cursor cursor, String defValue) {
        if (cursor != null) {
            String v = defValue;
            if (cursor.moveToFirst()) {
                v = cursor.getString(0);
            }
            cursor.close();
            return v;
        }
        return defValue;
    }

    private static Uri getUriForValues(Context context, String key, String type) {
        if (!was_initialized) {
            initialize(context);
            was_initialized = true;
        }
        return URI.buildUpon().appendPath(key).appendPath(type).build();
    }

    /**
     * Context is not used; it only parses the fixed authority into the shared URI that
     * getUriForValues extends.
     */
    public static void initialize(Context context) {
        URI = Uri.parse("content://"+my_uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unlike insert and query, which quietly skip a non-matching URI, delete throws on one.
        if (uri_match.match(uri) != my_id) {
            throw new IllegalArgumentException(uri.toString());
        }
        SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(
            getContext().getApplicationContext()
        );

        SharedPreferences.Editor editor = sharedprefs.edit();
        // Clears every key in the default preferences, ignoring selection, and reports 0 rows
        // whatever was removed.
        editor.clear();
        editor.commit();
        return 0;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return CustomSettings.getBooleanValue(
            context.getContentResolver().query(
                CustomSettings.getUriForValues(context, key, id_b), null, null, null, null
            ),
            defValue
        );
    }

    public int getInteger(String key, int defValue) {
        return CustomSettings.getIntValue(
            context.getContentResolver().query(
                CustomSettings.getUriForValues(context, key, id_i), null, null, null, null
            ),
            defValue
        );
    }

    public long getLong(String key, long defValue) {
        return CustomSettings.getLongValue(
            context.getContentResolver().query(
                CustomSettings.getUriForValues(context, key, id_l), null, null, null, null
            ),
            defValue
        );
    }

    public String getString(String key, String defValue) {
        return CustomSettings.getStringValue(
            context.getContentResolver().query(
                CustomSettings.getUriForValues(context, key, id_s), null, null, null, null
            ),
            defValue
        );
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the same single-item MIME type.
        return "vnd.android.cursor.item/vnd." + my_uri + ".item";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri_match.match(uri) == my_id) {
            SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(
                getContext().getApplicationContext()
            );

            SharedPreferences.Editor editor = sharedprefs.edit();

            // Dispatches on runtime type: a null value removes the key, and an unsupported type
            // such as Double or byte[] is only logged and skipped.
            for (Map.Entry<java.lang.String, java.lang.Object> v : values.valueSet()) {
                if (v.getValue() == null) {
                    editor.remove(v.getKey());
                } else if (v.getValue() instanceof Long) {
                    editor.putLong(v.getKey(), (Long)v.getValue());
                } else if (v.getValue() instanceof Integer) {
                    editor.putInt(v.getKey(), (Integer)v.getValue());
                } else if (v.getValue() instanceof String) {
                    editor.putString(v.getKey(), (String)v.getValue());
                } else if (v.getValue() instanceof Boolean) {
                    editor.putBoolean(v.getKey(), (Boolean)v.getValue());
                } else if (v.getValue() instanceof Float) {
                    editor.putFloat(v.getKey(), (Float)v.getValue());
                } else {
                    GoBackend.Log("CustomSettings", "invalid data type");
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }

        // Returns null even after a successful write, so callers cannot learn an inserted URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Sets URI for the provider's process when no client call has done so yet.
        if (!was_initialized) {
            initialize(getContext());
            was_initialized = true;
        }

        return true;
    }

    public void putBoolean(String key, boolean value) {
        // Each put triggers an insert of the whole buffer: putInt("a", 1) followed by
        // putString("b", "x") writes "a" again together with "b".
        values.put(key, value);
        commit();
    }

    public void putInt(String key, int value) {
        values.put(key, value);
        commit();
    }

    public void putLong(String key, long value) {
        values.put(key, value);
        commit();
    }

    public void putString(String key, String value) {
        values.put(key, value);
        commit();
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection, String selection, 
        String[] selectionArgs, String sortOrder
    ) {
        if (uri_match.match(uri) == my_id) {
            // The matcher guarantees exactly two segments here: index 0 is the preference key and
            // index 1 is the type tag.
            String key = uri.getPathSegments().get(0);
            String id = uri.getPathSegments().get(1);

            // The single column is named after the key, but the client helpers read it by index 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{key});
            SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(
                getContext().getApplicationContext()
            );

            // A missing key yields a cursor with no rows, which makes the client helpers return
            // their default.
            if (!sharedprefs.contains(key)) {
                return cursor;
            }

            MatrixCursor.RowBuilder b = cursor.newRow();

            // Reading a key stored under a different type makes SharedPreferences throw
            // ClassCastException.
            if (id_s.equals(id)) {
                b.add(sharedprefs.getString(key, null));
            } else if (id_b.equals(id)) {
                // Booleans travel as 1 or 0 because getBooleanValue reads an int and tests whether
                // it is above 0.
                b.add(sharedprefs.getBoolean(key, false) ? 1 : 0);
            } else if (id_l.equals(id)) {
                b.add(sharedprefs.getLong(key, 0));
            } else if (id_i.equals(id)) {
                b.add(sharedprefs.getInt(key, 0));
            } else if (id_f.equals(id)) {
                b.add(sharedprefs.getFloat(key, 0f));
            }

            return cursor;
        }

        // A non-matching URI returns null, which the client helpers also turn into defValue.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes go only through insert; this provider supports no updates.
        throw new UnsupportedOperationException();
    }
}
