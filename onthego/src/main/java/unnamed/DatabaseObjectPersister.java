/*
 * Keeps each cached result as one row of a SQLite table: the key's string form, the time it was
 * saved in milliseconds and the object's Java-serialized bytes. Saving serializes and then inserts
 * with replace, and loading queries by key and deserializes the blob. The other methods read
 * creation times or delete rows by that same string key. Age is compared with the caller's limit
 * only when reading, so expired rows stay in the table until they are removed.
 */
package unnamed;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.ObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * RoboSpice cache for Serializable results, kept as serialized rows of one SQLite table.
 */
public class DatabaseObjectPersister extends ObjectPersister<Serializable> {

  private final SQLiteOpenHelper helper;

  public DatabaseObjectPersister(Application application) {
    super(application, Serializable.class);
    // Schema version 1, with nothing done on upgrade: a later version number would leave the
    // existing table as created here.
    helper = new SQLiteOpenHelper(application, "spice_cache.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // cache_key is the primary key, so at most one row exists per key and the
        // replace-on-conflict insert when saving overwrites it.
        db.execSQL("CREATE TABLE cache (cache_key TEXT PRIMARY KEY, created INTEGER NOT NULL, data BLOB NOT NULL)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
  }

  @Override
  public boolean canHandleClass(Class<?> clazz) {
    return Serializable.class.isAssignableFrom(clazz);
  }

  @Override
  public Serializable loadDataFromCache(Object cacheKey, long maxTimeInCacheBeforeExpiry) throws CacheLoadingException {
    Cursor cursor = helper.getReadableDatabase().rawQuery(
        "SELECT created, data FROM cache WHERE cache_key = ?", new String[] {cacheKey.toString()});
    try {
      // A missing row and an expired row both come back as null. Example: with a maximum age of
      // 60000 ms, a row created 90000 ms ago is expired and yields null.
      if (!cursor.moveToFirst() || isExpired(cursor.getLong(0), maxTimeInCacheBeforeExpiry)) {
        return null;
      }
      return deserialize(cursor.getBlob(1));
    } finally {
      cursor.close();
    }
  }

  @Override
  public List<Serializable> loadAllDataFromCache() throws CacheLoadingException {
    // Returns every row without any expiry check; one blob that fails to deserialize makes the
    // whole call throw.
    List<Serializable> result = new ArrayList<>();
    Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT data FROM cache", null);
    try {
      while (cursor.moveToNext()) {
        result.add(deserialize(cursor.getBlob(0)));
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  @Override
  public List<Object> getAllCacheKeys() {
    List<Object> keys = new ArrayList<>();
    Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT cache_key FROM cache", null);
    try {
      while (cursor.moveToNext()) {
        // Keys come back as the strings they were stored as, since every method stores and matches
        // cacheKey.toString().
        keys.add(cursor.getString(0));
      }
    } finally {
      cursor.close();
    }
    return keys;
  }

  @Override
  public Serializable saveDataToCacheAndReturnData(Serializable data, Object cacheKey) throws CacheSavingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the object stream before toByteArray flushes its buffered bytes; a serialization
    // failure becomes CacheSavingException and nothing is written.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(data);
    } catch (IOException e) {
      throw new CacheSavingException(e);
    }
    ContentValues values = new ContentValues();
    values.put("cache_key", cacheKey.toString());
    // Each save stamps the current time, so rewriting a key restarts its age.
    values.put("created", System.currentTimeMillis());
    values.put("data", bytes.toByteArray());
    helper.getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    return data;
  }

  @Override
  public boolean removeDataFromCache(Object cacheKey) {
    // True only when a row with that key was deleted.
    return helper.getWritableDatabase().delete("cache", "cache_key = ?", new String[] {cacheKey.toString()}) > 0;
  }

  @Override
  public void removeAllDataFromCache() {
    helper.getWritableDatabase().delete("cache", null, null);
  }

  @Override
  public long getCreationDateInCache(Object cacheKey) throws CacheLoadingException {
    Cursor cursor = helper.getReadableDatabase().rawQuery(
        "SELECT created FROM cache WHERE cache_key = ?", new String[] {cacheKey.toString()});
    try {
      if (!cursor.moveToFirst()) {
        // Unlike loadDataFromCache, a missing key here throws instead of returning null.
        throw new CacheLoadingException("Data could not be found in cache for cacheKey=" + cacheKey);
      }
      return cursor.getLong(0);
    } finally {
      cursor.close();
    }
  }

  @Override
  public boolean isDataInCache(Object cacheKey, long maxTimeInCacheBeforeExpiry) {
    Cursor cursor = helper.getReadableDatabase().rawQuery(
        "SELECT created FROM cache WHERE cache_key = ?", new String[] {cacheKey.toString()});
    try {
      return cursor.moveToFirst() && !isExpired(cursor.getLong(0), maxTimeInCacheBeforeExpiry);
    } finally {
      cursor.close();
    }
  }

  /** DurationInMillis.ALWAYS_RETURNED (0) never expires. */
  private static boolean isExpired(long created, long maxTimeInCache) {
    // A row is expired only when its age is strictly greater than the limit; a row exactly at the
    // limit still counts as fresh.
    return maxTimeInCache != DurationInMillis.ALWAYS_RETURNED
        && System.currentTimeMillis() - created > maxTimeInCache;
  }

  private static Serializable deserialize(byte[] data) throws CacheLoadingException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return (Serializable) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new CacheLoadingException(e);
    }
  }
}
