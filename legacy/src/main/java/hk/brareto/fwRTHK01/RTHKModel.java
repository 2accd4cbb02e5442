/*
 * Records which news item ids have been read, in a one-table SQLite database opened for writing in
 * the constructor. Lookups reuse one compiled count query, and marking uses INSERT OR REPLACE, so
 * marking twice still leaves one row. close releases the statement and the database, and the other
 * methods must not be called after it.
 */
package hk.brareto.fwRTHK01;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * Ids of the express news items already read, kept in their own database. Methods are
 * synchronized because the cache clearing runs on a background thread.
 */
public class RTHKModel {
	private static final String DATABASE_NAME = "read_news_database.db";
	private SQLiteDatabase db;

	private SQLiteStatement readCheckStmt;

	private class OpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id is the primary key, so each id is stored at most once.
			db.execSQL("CREATE TABLE readNewsTable (id INTEGER, PRIMARY KEY (id));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public RTHKModel(Context context) {
		OpenHelper opener = new OpenHelper(context);
		db = opener.getWritableDatabase();

		// ?001 is a numbered parameter, so isNewsRead binds it as index 1.
		readCheckStmt = db.compileStatement("SELECT count(*) FROM readNewsTable WHERE id=?001");
	}

	public synchronized void close() {
		readCheckStmt.close();
		db.close();
		db = null;
	}

	public synchronized boolean isNewsRead(long newsId) {
		readCheckStmt.bindLong(1, newsId);
		// The count is 0 or 1, because ids are unique.
		return readCheckStmt.simpleQueryForLong() > 0;
	}

	public synchronized void markNewsRead(long newsId) {
		db.execSQL("INSERT OR REPLACE INTO readNewsTable (id) VALUES (?001)", new Object[] { newsId });
	}

	public synchronized void cleanUpReadFlags() {
		// Clears every read flag at once, so all items count as unread afterwards.
		db.execSQL("DELETE FROM readNewsTable");
	}
}
