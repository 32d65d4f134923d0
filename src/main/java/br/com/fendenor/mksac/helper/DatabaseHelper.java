/*
 * Stores received push message texts and the zone rows loaded from the server in the SQLite file
 * mksac.db. onCreate builds both tables on first open. insertNotification and insertZone both go
 * through the private insert, which opens a writable database for each call and closes it
 * afterward. removeAllZone empties the zone table. Every zone column is TEXT, so values such as
 * cod are kept and compared as strings.
 */
package br.com.fendenor.mksac.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: the push messages received and the Wi-Fi and ad zones loaded from the server.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mksac.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTIFICACAO = "notificacao";
    private static final String TABLE_ZONA = "zona";
    /**
     * Holds the column order, which is also the order of insertZone's parameters; insertZone pairs
     * the two by index, so adding or moving a column means changing both together.
     */
    private static final String[] ZONA_COLUMNS = {"id", "link_anuncio", "msg_anuncio", "auto_login",
            "ssid", "cod", "token_hotspot", "dns_hotspot", "site_inicial"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICACAO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, mensagem TEXT)");
        // String.join puts " TEXT, " between the names and the appended " TEXT" types the last
        // one, giving "id TEXT, link_anuncio TEXT, ..., site_inicial TEXT"; no column is a key, so
        // a repeated id becomes another row.
        db.execSQL("CREATE TABLE " + TABLE_ZONA + " (" + String.join(" TEXT, ", ZONA_COLUMNS) + " TEXT)");
    }

    /**
     * With nothing done here, raising DATABASE_VERSION leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public void insertNotification(String mensagem) {
        ContentValues values = new ContentValues();
        values.put("mensagem", mensagem);
        insert(TABLE_NOTIFICACAO, values);
    }

    public void insertZone(String id, String linkAnuncio, String msgAnuncio, String autoLogin, String ssid,
                           String cod, String tokenHotspot, String dnsHotspot, String siteInicial) {
        String[] fields = {id, linkAnuncio, msgAnuncio, autoLogin, ssid, cod, tokenHotspot, dnsHotspot, siteInicial};
        ContentValues values = new ContentValues();
        // fields[i] goes to ZONA_COLUMNS[i]; a null argument is stored as SQL NULL.
        for (int i = 0; i < fields.length; i++) {
            values.put(ZONA_COLUMNS[i], fields[i]);
        }
        insert(TABLE_ZONA, values);
    }

    public void removeAllZone() {
        // A null where clause deletes every row.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE_ZONA, null, null);
        }
    }

    /**
     * The row id that SQLiteDatabase.insert returns, or -1 on failure, is not used.
     */
    private void insert(String table, ContentValues values) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(table, null, values);
        }
    }
}
