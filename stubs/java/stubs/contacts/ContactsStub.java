/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric lacks:
 * contacts kept in memory, answering the queries the app makes: PhoneLookup by number, a contact by
 * its URI, and Phone rows by the contact's _ID.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsStub extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    /** Contacts: _id, display name, number, photo URI. */
    public static final List<String[]> contacts = new ArrayList<String[]>();

    public static void add(String name, String number, String photoUri) {
        contacts.add(new String[]{String.valueOf(contacts.size() + 1), name, number, photoUri});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String[] columns = projection != null ? projection
                : new String[]{"_id", "display_name", "has_phone_number", "data1", "photo_uri"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] contact : contacts) {
            // PhoneLookup matches only the exact stored number text, unlike Android's provider,
            // which compares numbers loosely; other paths ignore selection and match args[0]
            // against _id.
            boolean match = path.get(0).equals("phone_lookup") ? contact[2].equals(path.get(1))
                    : path.get(0).equals("contacts") ? contact[0].equals(uri.getLastPathSegment())
                    : args != null && contact[0].equals(args[0]);
            if (match) {
                Object[] row = new Object[columns.length];
                for (int n = 0; n < columns.length; n++) {
                    String column = columns[n];
                    // has_phone_number is always 1 here, where Android gives 0 for a contact
                    // without numbers.
                    row[n] = column.equals("_id") ? contact[0] : column.equals("display_name") ? contact[1]
                            : column.equals("data1") ? contact[2] : column.equals("has_phone_number") ? "1"
                            : column.equals("photo_uri") ? contact[3] : null;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
