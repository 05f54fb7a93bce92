/*
 * Buffers analytics events in memory, stores them in a local SQLite table and uploads them in
 * batches from a background thread. Callers first run init, which records the game name and
 * application context, opens the database and starts the worker. logEvent may be called from any
 * thread and appends to a bounded queue guarded by the queue's own lock. On each loop pass, about
 * a second apart, the worker moves up to ten queued events into the table, keeping at most ten
 * rows per event name. Then, once its send time has passed and the network is up, it hands install
 * rows to MetricsConnection.send before all other rows, and deletes a batch only after that call
 * returns true. Failed passes push the next attempt out with exponential backoff plus random
 * jitter.
 */
package com.dradavex.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: every public entry point is static and reaches the one instance through
 * getInstance.
 */
public class BBBMetrics {

    // Public events:
    final static public String INSTALL_EVENT    = "install";
    final static public String FIRST_PLAY_EVENT = "first_play";
    final static public String PLAY_EVENT       = "play";

    // Static flag and logging method
    private static volatile boolean DEBUG_LOGGING = false;
    private static void debugLog(String msg) {
        if (DEBUG_LOGGING) {
            Log.d(APP_TAG, msg);
        }
    }

    final static private String APP_TAG            = "BBBMetrics";
    /**
     * Base delay between upload attempts, in milliseconds; getNextSendTime multiplies it by the
     * failure backoff and then moves it by up to 20% either way.
     */
    final static private long SEND_INTERVAL        = 30 * 1000; // 30 seconds initially
    final static private int SHUTDOWN_TIMEOUT      = 2000;      // 2 seconds
    /**
     * Batch size: each upload pass reads at most this many install rows and at most this many rows
     * of all other names.
     */
    final static private int MAX_EVENTS_TO_SEND    = 10;
    /**
     * Used twice: the worker moves at most this many queued events into the database per loop
     * pass, and the database keeps at most this many rows per event name.
     */
    final static private int MAX_EVENTS_TO_WRITE   = 10;
    /**
     * In-memory queue limit; logEvent drops, with a warning, any event that arrives while this
     * many are already pending.
     */
    final static private int MAX_EVENTS_TO_BUFFER  = 100;

    /**
     * Goes into every upload URL; set once by the first successful init.
     */
    private String   _game;
    /**
     * Non-null only after init, which is exactly what initialized() tests.
     */
    private Context  _context;

    private Thread        _thread;
    private MetricsWorker _worker;
    private MetricsDB     _db;

    /**
     * Shared by logEvent callers and the worker thread; every access synchronizes on this list
     * object itself.
     */
    private LinkedList<MetricsEvent> _pendingEvents;

    // Singleton
    private static BBBMetrics _metrics = null;
    /**
     * Synchronized so that concurrent first calls from init and logEvent still create only one
     * instance.
     */
    private static synchronized BBBMetrics getInstance() {
        if (_metrics == null) _metrics = new BBBMetrics();
        return _metrics;
    }
    private BBBMetrics() {
        debugLog("Creating BBBMetrics instance");
        _pendingEvents = new LinkedList<MetricsEvent>();
    }

    /**
     * Only one worker thread is ever started, because the null check blocks a second start.
     */
    private void startMetrics() {
        if (_thread == null) {
            _worker = new MetricsWorker();
            _thread = new Thread(_worker);
            _thread.start();
        }
    }
    private void stopMetrics() {
        if (_thread != null) {
            try {
                _worker.stop();
                _thread.join(SHUTDOWN_TIMEOUT);
            }
            catch (InterruptedException e) { Log.e(APP_TAG, "Unable to join worker thread", e); }

            _worker = null;
            _thread = null;
        }
    }

    private void createDb() {
        if (_db == null) {
            _db = new MetricsDB(_context);
        }
    }
    private void closeDb() {
        if (_db != null) {
            _db.close();
            _db = null;
        }
    }

    private void setGame(String game) { _game = game; }
    /**
     * Keeps the application context, not the passed one, so the long-lived singleton and worker do
     * not hold on to a shorter-lived Activity.
     */
    private void setContext(Context context) { _context = context.getApplicationContext(); }
    private boolean initialized() {
        return _context != null;
    }

    // Init once onCreate() ... pass in a game string (i.e. cows)
    public static synchronized void init(Context context, String game) {
        debugLog("BBBMetrics::init()");

        // These checks run before the initialized test, so even repeat calls must pass a non-null
        // context and a non-empty game.
        if (context == null) throw new NullPointerException("Null context");
        if (game == null || game.isEmpty()) throw new NullPointerException("Null/Empty game");

        BBBMetrics metrics = BBBMetrics.getInstance();
        // Only the first successful call takes effect; later calls with another game or context
        // are ignored. Order matters: the context must be set before createDb uses it, and the
        // database must exist before the worker that reads it starts.
        if (!metrics.initialized()) {
            metrics.setGame(game);
            metrics.setContext(context);
            metrics.createDb();
            metrics.startMetrics();
        }
    }

    // Call onStart() in each Activity
    public static synchronized void onStart(Context context) {
        debugLog("BBBMetrics::onStart()");
    }

    // Call onStop() in each Activity
    public static synchronized void onStop() {
        debugLog("BBBMetrics::onStop()");
    }

    // Log an event with no parameters
    public static void logEvent(String event) {
        debugLog(String.format("BBBMetrics::logEvent(%s)", event));

        // Does not require init: before init, events simply pile up in the queue, up to the buffer
        // limit, because no worker exists yet to drain them.
        BBBMetrics metrics = BBBMetrics.getInstance();
        synchronized (metrics._pendingEvents) {
            if (metrics._pendingEvents.size() < MAX_EVENTS_TO_BUFFER) {
                // "{}" keeps the stored data a valid JSON object, which MetricsEvent.JSONEncode
                // later parses back.
                metrics._pendingEvents.add(new MetricsEvent(event, "{}"));
            } else Log.w(APP_TAG, String.format("MAX EVENTS queued ... Dropping event %s", event));
        }
    }

    // Log an event with a single JSON encoded parameter
    public static void logEvent(String event, String key, String value) {
        debugLog(String.format("BBBMetrics::logEvent(%s, %s, %s)", event, key, value));

        JSONObject data = new JSONObject();
        // If encoding fails, the error is only logged and the event is still queued with whatever
        // the object holds, e.g. "{}".
        try { data.put(key, value); }
        catch (JSONException e) { Log.e(APP_TAG, "Error during JSON encode of event", e); }

        BBBMetrics metrics = BBBMetrics.getInstance();
        synchronized (metrics._pendingEvents) {
            if (metrics._pendingEvents.size() < MAX_EVENTS_TO_BUFFER) {
                metrics._pendingEvents.add(new MetricsEvent(event, data.toString()));
            } else Log.w(APP_TAG, String.format("MAX EVENTS queued ... Dropping event %s", event));
        }
    }

    // Log an event with multiple JSON encoded parameters
    public static void logEvent(String event, Map<String,String> params) {
        debugLog(String.format("BBBMetrics::logEvent(%s, ...)", event));

        JSONObject data = new JSONObject();
        // Each map entry becomes one string member; e.g. level=3 and mode=hard encode as
        // {"level":"3","mode":"hard"}, with member order chosen by JSONObject.
        try { for (Map.Entry<String,String> entry : params.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        } }
        catch (JSONException e) { Log.e(APP_TAG, "Error during JSON encode of event", e); }

        BBBMetrics metrics = BBBMetrics.getInstance();
        synchronized (metrics._pendingEvents) {
            if (metrics._pendingEvents.size() < MAX_EVENTS_TO_BUFFER) {
                metrics._pendingEvents.add(new MetricsEvent(event, data.toString()));
            } else Log.w(APP_TAG, String.format("MAX EVENTS queued ... Dropping event %s", event));
        }
    }

    /**
     * The flag is volatile, so a change made on any thread is seen by the worker's logging.
     */
    public static void setDebugLogging(boolean log) {
        DEBUG_LOGGING = log;
    }
    /**
     * Splits on '&' and then on '=', keeping only the text between the first and second '='. For
     * example, "a=1&b&c=2=3" gives a→"1", b→"", c→"2". An empty string yields the single entry
     * ""→"", and a repeated key keeps its last value.
     */
    public static Map<String,String> getParamAsMap(String param) {
        Map<String,String> data = new HashMap<String,String>();
        for (String v : param.split("&")) {
            String[] p = v.split("=");
            data.put(p[0], p.length > 1 ? p[1] : "");
        }
        return data;
    }

    /**
     * One event, either held in memory or read back from the events table; data is a JSON object
     * in string form.
     */
    private static class MetricsEvent {
        private String event;
        private String data;

        /**
         * -1 marks an event with no row yet. insertEventMax sets a real row id when the event must
         * overwrite an old row, and that id turns insertEvent's insert into an update.
         */
        private long id;   // Used to track row inserted in DB
        /**
         * Unix seconds from the time column for rows read back; 0 for freshly logged events, whose
         * time the database fills in on insert.
         */
        private int  time;

        private MetricsEvent(String e, String d) {
            event = e;
            data  = d;
            id    = -1;
            time  = 0;
        }
        private MetricsEvent(String e, String d, long i, int t) {
            event = e;
            data  = d;
            id    = i;
            time  = t;
        }
        /**
         * Produces {"event":…,"time":…,"data":{…}}. data is parsed back into an object so that it
         * nests as JSON rather than as an escaped string. A parse failure is logged and the
         * partial object is still returned.
         */
        private String JSONEncode() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("event", event);
                obj.put("time",  time);
                obj.put("data",  new JSONObject(data));
            }
            catch (JSONException e) { Log.e(APP_TAG, "Error JSON encoding metrics event", e); }

            return obj.toString();
        }
    }

    /**
     * Helper over a single events table; every query runs on the calling thread, which for every
     * call site here is the worker.
     */
    private class MetricsDB extends SQLiteOpenHelper {
        private static final String DB_NAME     = "bbb_metrics.db";
        private static final int    DB_VER      = 2;
        private static final String EVENTS_NAME = "events";

        private static final int MAX_EVENTS_PER_TYPE = MAX_EVENTS_TO_WRITE;

        private static final String ID_COL    = "id";
        private static final String EVENT_COL = "event";
        private static final String DATA_COL  = "data";
        private static final String TIME_COL  = "time";

        private MetricsDB(Context context) {
            super(context, DB_NAME, null, DB_VER);
            debugLog(String.format("Created/Opened '%s' database with version '%d'", DB_NAME, DB_VER));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // time defaults to SQLite's strftime('%s','now'), the insert moment in Unix seconds;
            // '%%' is needed because the text passes through String.format.
            final String CREATE_QUERY = String.format(
                "CREATE TABLE %s" +
                "(" +
                    " %s INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " %s TEXT NOT NULL," +
                    " %s TEXT," +
                    " %s INTEGER DEFAULT (strftime('%%s', 'now'))" +
                " )",
                EVENTS_NAME, ID_COL, EVENT_COL, DATA_COL, TIME_COL);

            debugLog(String.format("Creating table using query '%s'", CREATE_QUERY));
            db.execSQL(CREATE_QUERY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            debugLog(String.format("Upgrading database '%s' from version '%d' to '%d'", DB_NAME, oldVer, newVer));
            // Any version change drops the table, so stored unsent events are lost on upgrade.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", EVENTS_NAME));
            onCreate(db);
        }

        /**
         * New events (id -1) are inserted and take their time from the column default. An event
         * with an id overwrites that row's name and data, and is stamped with the current Unix
         * seconds explicitly, because the column default applies only on insert.
         */
        private void insertEvent(MetricsEvent e) {
            ContentValues values = new ContentValues(2);
            values.put(EVENT_COL, e.event);
            values.put(DATA_COL,  e.data);

            // Check if new or existing event modified
            if (e.id == -1) {
                long row = getWritableDatabase().insert(EVENTS_NAME, null, values);
                debugLog(String.format("Inserted '%s' into table '%s' at row %d", values.toString(), EVENTS_NAME, row));
            } else {
                int time = (int)(new Date().getTime() / 1000);
                values.put(TIME_COL, time);
                getWritableDatabase().update(EVENTS_NAME, values, String.format("%s = %d", ID_COL, e.id), null);
                debugLog(String.format("Updated '%s' in table '%s' at row %d", values.toString(), EVENTS_NAME, e.id));
            }
        }
        private void insertEventMax(MetricsEvent e) {
            // Only add the new event if it doesn't exceed MAX_EVENTS_PER_TYPE
            // Replace the oldest event otherwise
            if (numEvents(e.event) >= MAX_EVENTS_PER_TYPE) {
                // Finds the oldest row of this name by ascending time; e.g. with ten "play" rows
                // stamped 100 to 109, the row stamped 100 is reused for the new event.
                final String QUERY = String.format(
                    "SELECT %s FROM %s WHERE %s = %s ORDER BY %s LIMIT 1",
                    ID_COL, EVENTS_NAME, EVENT_COL, DatabaseUtils.sqlEscapeString(e.event), TIME_COL);

                Cursor c = getReadableDatabase().rawQuery(QUERY, null);
                // A count of at least ten guarantees a row exists here, so moveToFirst has a
                // result to read.
                c.moveToFirst();
                e.id = c.getLong(0);
                c.close();
            }

            insertEvent(e);
        }

        private MetricsEvent[] getEvents()                          { return getEvents(-1); }
        /**
         * A negative max adds no LIMIT clause, so every matching row is returned.
         */
        private MetricsEvent[] getEvents(int max)                   {
            String query = String.format("SELECT * FROM %s", EVENTS_NAME);
            if (max >= 0) query += " LIMIT " + max;
            return getEvents(query);
        }
        private MetricsEvent[] getEventsByType(String e)            { return getEventsByType(e, -1); }
        private MetricsEvent[] getEventsByType(String e, int max)   {
            String query = String.format("SELECT * FROM %s WHERE %s = '%s'", EVENTS_NAME, EVENT_COL, e);
            if (max >= 0) query += " LIMIT " + max;
            return getEvents(query);
        }
        private MetricsEvent[] getEventsByNotType(String e)         { return getEventsByNotType(e, -1); }
        private MetricsEvent[] getEventsByNotType(String e, int max) {
            String query = String.format("SELECT * FROM %s WHERE %s != '%s'", EVENTS_NAME, EVENT_COL, e);
            if (max >= 0) query += " LIMIT " + max;
            return getEvents(query);
        }
        /**
         * Columns are read by name and each row lands at the cursor's position, so the array keeps
         * the query's row order and holds exactly getCount entries.
         */
        private MetricsEvent[] getEvents(String query) {
            Cursor c = getReadableDatabase().rawQuery(query, null);
            MetricsEvent events[] = new MetricsEvent[c.getCount()];

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                long   id    = c.getLong(c.getColumnIndex(ID_COL));
                String event = c.getString(c.getColumnIndex(EVENT_COL));
                String data  = c.getString(c.getColumnIndex(DATA_COL));
                int    time  = c.getInt(c.getColumnIndex(TIME_COL));

                events[c.getPosition()] = new MetricsEvent(event, data, id, time);
            }
            c.close();
            return events;
        }

        private long numEvents() {
            String query = String.format("SELECT COUNT(*) FROM %s", EVENTS_NAME);
            Cursor c = getReadableDatabase().rawQuery(query, null);
            c.moveToFirst();
            long num = c.getLong(0);
            c.close();
            return num;
        }
        private long numEvents(String event) {
            // sqlEscapeString quotes and escapes the name, producing e.g. 'play' inside the WHERE
            // clause.
            String query = String.format("SELECT COUNT(*) FROM %s WHERE %s = %s", EVENTS_NAME, EVENT_COL, DatabaseUtils.sqlEscapeString(event));
            Cursor c = getReadableDatabase().rawQuery(query, null);
            c.moveToFirst();
            long num = c.getLong(0);
            c.close();
            return num;
        }

        // If there are to be many clears, transactions may be necessary
        private void clearEvents(long ids[]) {
            // Builds an id list such as (4,7,9) so that a batch is removed with a single DELETE;
            // the send methods call this only when their batch holds at least one id.
            StringBuilder query = new StringBuilder();
            query.append("(");
            for (int i = 0; i < ids.length; ++i) {
                query.append(ids[i]);
                if (i < ids.length - 1) query.append(",");
            }
            query.append(")");

            String QUERY = String.format("DELETE FROM %s WHERE %s in %s", EVENTS_NAME, ID_COL, query.toString());
            getWritableDatabase().execSQL(QUERY);
        }

        private void readTable() {
            String query = String.format("SELECT * FROM %s", EVENTS_NAME);
            Cursor c = getReadableDatabase().rawQuery(query, null);
            debugLog(String.format("Table %s contains %d row(s)", EVENTS_NAME, c.getCount()));

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                long   id    = c.getLong(c.getColumnIndex(ID_COL));
                String event = c.getString(c.getColumnIndex(EVENT_COL));
                String data  = c.getString(c.getColumnIndex(DATA_COL));
                int    time  = c.getInt(c.getColumnIndex(TIME_COL));

                debugLog(String.format("\tid: %d  event: %s  data: %s  time: %d", id, event, data, time));
            }
            c.close();
        }
    }

    // Install events are sent before all other events
    private class MetricsWorker implements Runnable {
        /**
         * Volatile so that stop, called from another thread, ends the loop after the current pass.
         */
        private volatile boolean _finished;
        /**
         * Wall-clock milliseconds before which sendMetrics does nothing; starting at 0 makes the
         * first pass try an upload at once.
         */
        private long _nextSendTime;
        /**
         * Count of consecutive upload passes that had an error; a clean pass resets it to 0.
         */
        private long _sendFailures;
        /**
         * URL-encoded query built once at thread start; each request appends a fresh time
         * parameter to it.
         */
        private String _deviceInfo;
        private Random _rand;

        private MetricsWorker() {
            debugLog("Created metrics worker");
            _finished = false;
            _nextSendTime = 0;
            _sendFailures = 0;
            _rand = new Random();
        }

        private void stop() {
            debugLog("Attempting to stop metrics worker thread");
            _finished = true;
        }

        // Exponential backoff + rand factor
        private long getNextSendTime(long sendFailures) {
            // Worked example: with 0 or 1 failures the multiplier is 1, and with 3 failures it is
            // 4, giving 120000 ms. range is then 48000, and the random offset lies in [0,48000)
            // minus 24000, so the next send falls 96 to 144 s later. From eleven failures on, the
            // multiplier stays at 1024, about 8.5 hours before jitter.
            long interval = SEND_INTERVAL;                                                          // Interval

            long mult = (long)Math.pow(2, Math.max(0, Math.min(10, sendFailures - 1)));             // 2^(failures - 1), capped
            interval *= mult;

            long range = (long)(.4 * interval);                                                     // 40% range
            long rand  = (long)(_rand.nextDouble() * range);                                        // +/- 20%
            interval  += rand - range / 2;

            debugLog(String.format("Interval: %d  Failures: %d   Mult: %d  Range: %d    Rand: %d    Adjusted Interval: %d",
                SEND_INTERVAL, sendFailures, mult, range, rand, interval));

            return (System.currentTimeMillis() + interval);
        }

        private void emptyEventQueue() {
            // Moves at most ten events per pass. The lock is held only while removing an event, so
            // logEvent callers never wait on database writes.
            for (int send = 0; send < MAX_EVENTS_TO_WRITE; ++send) {
                MetricsEvent event;

                // Remove an event if available
                synchronized (_pendingEvents) {
                    if (_pendingEvents.isEmpty()) break;
                    event = _pendingEvents.removeFirst();
                }

                _db.insertEventMax(event);
            }
        }

        /**
         * Joins each event's JSON into an array, e.g. [{…},{…}]; an empty array gives [].
         */
        private String JSONEncode(MetricsEvent events[]) {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < events.length; ++i) {
                json.append(events[i].JSONEncode());
                if (i != events.length - 1) json.append(",");
            }
            json.append("]");

            return json.toString();
        }

        private String encode(String raw) {
            // Uses form URL encoding in UTF-8, so spaces become '+'. UTF-8 support is guaranteed
            // on the platform, so the fallback of returning raw text unchanged does not arise in
            // practice.
            try { raw = URLEncoder.encode(raw, "UTF-8"); }
            catch (UnsupportedEncodingException e) {}
            return raw;
        }

        // Install/update events
        private boolean sendInstalls() {
            boolean err = false;

            // The query passed along is the stored device info plus the current time.
            MetricsEvent[] installEvents = _db.getEventsByType(INSTALL_EVENT, MAX_EVENTS_TO_SEND);
            if (installEvents.length > 0) {
                String json = JSONEncode(installEvents);
                debugLog(String.format("Event Data: %s", json));

                if (MetricsConnection.send(_context,
                                           MetricsConnection.getInstallURL(_game, _deviceInfo + getDeviceTime()),
                                           json)) {
                    debugLog(String.format("Successfully sent %d install event(s)", installEvents.length));

                    // Only the rows in this batch are deleted, and only after send reports
                    // success; on failure they stay for a later pass.
                    long ids[] = new long[installEvents.length];
                    for (int i = 0; i < installEvents.length; ++i) ids[i] = installEvents[i].id;
                    _db.clearEvents(ids);
                }
                else err = true;
            }

            return err;
        }

        // Non install events
        private boolean sendEvents() {
            boolean err = false;

            // Reads up to ten rows of any name except install; further rows wait for later passes.
            MetricsEvent[] events = _db.getEventsByNotType(INSTALL_EVENT, MAX_EVENTS_TO_SEND);
            if (events.length > 0) {
                String json = JSONEncode(events);
                debugLog(String.format("Event Data: %s", json));

                if (MetricsConnection.send(_context,
                                           MetricsConnection.getEventURL(_game, _deviceInfo + getDeviceTime()),
                                           json)) {
                    debugLog(String.format("Successfully sent %d metrics event(s)", events.length));

                    long ids[] = new long[events.length];
                    for (int i = 0; i < events.length; ++i) ids[i] = events[i].id;
                    _db.clearEvents(ids);
                }
                else err = true;
            }

            return err;
        }

        private void sendMetrics() {
            if (System.currentTimeMillis() > _nextSendTime) {

                if (MetricsConnection.networkAvailable(_context)) {
                    debugLog("Network connection available");
                    boolean installErr = sendInstalls();
                    boolean eventErr   = sendEvents();
                    // An error in either half counts as one failure for the whole pass; a fully
                    // successful pass, or one with nothing to send, resets the count.
                    _sendFailures = (installErr || eventErr ? _sendFailures + 1 : 0);
                    _nextSendTime = getNextSendTime(_sendFailures);
                }
                else {
                    debugLog("Network connection unavailable");
                    // Don't increase num failures when we can't connect
                    _nextSendTime = getNextSendTime(0);
                }
            }
        }

        /**
         * Returns a query string beginning with '?', with each value passed through encode;
         * os_name is always "android".
         */
        private String getDeviceInfo() {
            StringBuilder builder = new StringBuilder();
            builder
                .append("?os_name="      ).append(encode("android"))
                .append("&os_version="   ).append(encode(DeviceInfo.getReleaseVersion()))
                .append("&android_id="   ).append(encode(DeviceInfo.getAndroidId(_context)))
                .append("&device_id="    ).append(encode(DeviceInfo.getDeviceId(_context)))
                .append("&mac_address="  ).append(encode(DeviceInfo.getMacAddress(_context)))
                .append("&gaid="         ).append(encode(DeviceInfo.getGoogleAdvertisingId(_context)))
                .append("&package="      ).append(encode(DeviceInfo.getPackageName(_context)))
                .append("&version="      ).append(encode(DeviceInfo.getPackageVersion(_context)))
                .append("&device_model=" ).append(encode(DeviceInfo.getModelName()))
                .append("&device_vendor=").append(encode(DeviceInfo.getManufacturer()))
                .append("&lang="         ).append(encode(DeviceInfo.getCurrentLocaleLanguage()));

            return builder.toString();
        }

        private String getDeviceTime() {
            // Unix seconds, cast to int, appended after the device info.
            return "&time=" + (int)(new Date().getTime() / 1000);
        }

        @Override
        public void run() {
            debugLog("Starting metrics worker thread");
            // Lowers the worker's scheduling priority so that uploads compete less with the app's
            // own threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Opening the writable database first creates or upgrades the table before the loop
            // starts; a failure is logged and the loop still runs.
            try{ _db.getWritableDatabase(); } catch (SQLiteException e) { Log.e(APP_TAG, "Unable to open metrics database", e); }

            // userAgent and deviceInfo feed only the debug log lines below.
            String userAgent  = MetricsConnection.getUserAgent(_context);
            String deviceInfo = DeviceInfo.getInfo(_context); // Log device info locally for debugging
            _deviceInfo       = getDeviceInfo();

            debugLog(String.format("User agent: '%s'", userAgent == null ? "default" : userAgent));
            debugLog(String.format("Gathered device info: '%s'", deviceInfo));
            debugLog(String.format("Sent device info: '%s'", _deviceInfo));

            // Each pass drains the queue, maybe sends, then sleeps one second, so stop takes
            // effect within about a second plus any send in progress. An interrupt is ignored and
            // the flag is checked again.
            while (!_finished) {
                emptyEventQueue();
                sendMetrics();
                try { Thread.sleep(1000); }
                catch (InterruptedException e) {}
            }

            debugLog("Stopped metrics worker thread");
        }
    }
}
