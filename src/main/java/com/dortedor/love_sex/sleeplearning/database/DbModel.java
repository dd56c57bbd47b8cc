/*
 * Keeps the store catalogue in one SQLite table through SQLiteOpenHelper. When the database file
 * is new, onCreate builds the table and adds one row per line of a bundled resource. open must run
 * before any query or update, because those use the handle it keeps in db. Queries pass their
 * cursor to read, which turns rows into StoreItemDetails ordered by _id. Each update method
 * changes one column of the row with the given _id.
 */
package com.dortedor.love_sex.sleeplearning.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.model.StoreItemDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The store's items. The table is filled from res/raw/store_items the first time the database is
 * created.
 */
public class DbModel extends SQLiteOpenHelper {

	private static final String DB_NAME = "sleeplearning.db";
	private static final String TABLE = "store";
	private Context context;
	private SQLiteDatabase db;

	public DbModel(Context context) {
		// Version 1 with an empty onUpgrade: raising the version would call onUpgrade, which does
		// nothing, so existing installs would keep their old table.
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is an INTEGER PRIMARY KEY, so SQLite numbers rows 1, 2, 3 … in insert order, which
		// is the resource's line order. price is not loaded here and stays null until
		// updatePriceInfo writes it.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, description TEXT,"
				+ " audio TEXT, type TEXT, image_name TEXT, link TEXT, price TEXT,"
				+ " purchased INTEGER DEFAULT 0, downloaded INTEGER DEFAULT 0)");
		String[] columns = { "title", "description", "audio", "type", "image_name", "link" };
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.store_items), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				// Each line is title|description|audio|type|image_name|link. Fields past the sixth
				// are ignored. Fewer than six throws ArrayIndexOutOfBoundsException, and split
				// also drops empty trailing fields.
				String[] fields = line.split("\\|");
				ContentValues values = new ContentValues();
				for (int i = 0; i < columns.length; i++)
					values.put(columns[i], fields[i]);
				// SQLiteOpenHelper runs onCreate inside a transaction, so an exception here leaves
				// no table behind and the next open tries again.
				db.insertOrThrow(TABLE, null, values);
			}
		} catch (IOException e) {
			throw new IllegalStateException("store data unreadable", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Creates and fills the store table if this is the first start. */
	public void createDb() {
		getWritableDatabase();
	}

	public void open() {
		// Besides keeping the handle, getWritableDatabase creates and fills the table on first
		// use, just as createDb does.
		db = getWritableDatabase();
	}

	public ArrayList<StoreItemDetails> getAllData() {
		return read(db.query(TABLE, null, null, null, null, null, "_id"));
	}

	/** The items whose title contains key, ignoring case. */
	public ArrayList<StoreItemDetails> getData(String key) {
		// % and _ inside key also act as LIKE wildcards, and an empty key matches every row.
		return read(db.query(TABLE, null, "title LIKE ?", new String[] { "%" + key + "%" }, null, null, "_id"));
	}

	public void updatePurchasedInfo(int id, int purchased) {
		ContentValues values = new ContentValues();
		values.put("purchased", purchased);
		update(id, values);
	}

	public void updateDownLoadInfo(int id, int downloaded) {
		ContentValues values = new ContentValues();
		values.put("downloaded", downloaded);
		update(id, values);
	}

	public void updatePriceInfo(int id, String price) {
		ContentValues values = new ContentValues();
		values.put("price", price);
		update(id, values);
	}

	private void update(int id, ContentValues values) {
		// An id with no row changes nothing and raises no error.
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private ArrayList<StoreItemDetails> read(Cursor cursor) {
		ArrayList<StoreItemDetails> items = new ArrayList<StoreItemDetails>();
		while (cursor.moveToNext()) {
			StoreItemDetails item = new StoreItemDetails();
			item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			item.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
			item.audioName = cursor.getString(cursor.getColumnIndexOrThrow("audio"));
			item.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			item.image_name = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));
			item.link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			item.price = cursor.getString(cursor.getColumnIndexOrThrow("price"));
			item.isPurchased = cursor.getInt(cursor.getColumnIndexOrThrow("purchased"));
			item.isDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded"));
			// dark alternates by position in this result, not by _id: the first, third and fifth
			// items are true.
			item.dark = items.size() % 2 == 0;
			items.add(item);
		}
		cursor.close();
		return items;
	}
}
