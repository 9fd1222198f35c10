// Stand-in for Android's calendar provider (authority "com.android.calendar", CalendarContract),
// which Robolectric does not have: a ContentProvider over SQLite with just the tables, columns and
// URIs the app reads and writes. Calendars, Events (with the calendar's account columns, the
// display colour and the owner's attendee status joined in, as the platform's Events view has
// them), Instances (content://com.android.calendar/instances/when/<begin>/<end>: the events that
// overlap the range; only single events, recurring events with an rrule are not expanded),
// Attendees and Reminders. The host registers it, e.g. Robolectric.setupContentProvider(
// CalendarProviderStandIn.class, "com.android.calendar").
package devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/** The device calendar store the app's calendar helpers query and change. */
public class CalendarProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int INSTANCES_WHEN = 5;
    private static final int ATTENDEES = 6;
    private static final int ATTENDEE_ID = 7;
    private static final int REMINDERS = 8;
    private static final int REMINDER_ID = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, ownerAccount TEXT, calendar_displayName TEXT, calendar_color INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, organizer TEXT,"
                        + " _sync_id TEXT, availability INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                        + " eventColor INTEGER, deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
                        + " attendeeRelationship INTEGER NOT NULL DEFAULT 0, attendeeType INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
                // The owner's own answer comes from the attendee row with the calendar owner's address.
                db.execSQL("CREATE VIEW events_view AS SELECT e.*, c.account_name, c.account_type, c.ownerAccount,"
                        + " c.calendar_displayName, c.calendar_color, COALESCE(e.eventColor, c.calendar_color) AS displayColor,"
                        + " COALESCE((SELECT a.attendeeStatus FROM attendees a WHERE a.event_id = e._id"
                        + " AND a.attendeeEmail = c.ownerAccount), 0) AS selfAttendeeStatus"
                        + " FROM events e JOIN calendars c ON e.calendar_id = c._id");
                db.execSQL("CREATE VIEW instances_view AS SELECT *, _id AS event_id, dtstart AS begin, dtend AS end"
                        + " FROM events_view WHERE deleted = 0 AND rrule IS NULL");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table (or view, for queries) and the row selection a URI names. */
    private static String table(int match, boolean forQuery) {
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                return "calendars";
            case EVENTS:
            case EVENT_ID:
                return forQuery ? "events_view" : "events";
            case INSTANCES_WHEN:
                return "instances_view";
            case ATTENDEES:
            case ATTENDEE_ID:
                return "attendees";
            case REMINDERS:
            case REMINDER_ID:
                return "reminders";
            default:
                return null;
        }
    }

    private static String where(Uri uri, int match, String selection) {
        String rows = null;
        switch (match) {
            case CALENDAR_ID:
            case EVENT_ID:
            case ATTENDEE_ID:
            case REMINDER_ID:
                rows = "_id = ?";
                break;
            case INSTANCES_WHEN:
                // the instances that overlap [begin, end]
                rows = "begin <= ? AND end >= ?";
                break;
            default:
                break;
        }
        if (rows == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? rows : rows + " AND (" + selection + ")";
    }

    /** The values of where's row selection (it comes first), then the caller's. */
    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        String[] rows;
        switch (match) {
            case CALENDAR_ID:
            case EVENT_ID:
            case ATTENDEE_ID:
            case REMINDER_ID:
                rows = new String[] {String.valueOf(ContentUris.parseId(uri))};
                break;
            case INSTANCES_WHEN:
                long begin = Long.parseLong(uri.getPathSegments().get(2));
                long end = Long.parseLong(uri.getPathSegments().get(3));
                rows = new String[] {String.valueOf(end), String.valueOf(begin)};
                break;
            default:
                return selectionArgs;
        }
        if (selectionArgs == null) {
            return rows;
        }
        String[] all = java.util.Arrays.copyOf(rows, rows.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, rows.length, selectionArgs.length);
        return all;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(match, true));
        return qb.query(helper.getReadableDatabase(), projection, where(uri, match, selection),
                whereArgs(uri, match, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != CALENDARS && match != EVENTS && match != ATTENDEES && match != REMINDERS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(table(match, false), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES_WHEN) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        return helper.getWritableDatabase().update(table(match, false), values, where(uri, match, selection),
                whereArgs(uri, match, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES_WHEN) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        return helper.getWritableDatabase().delete(table(match, false), where(uri, match, selection),
                whereArgs(uri, match, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
