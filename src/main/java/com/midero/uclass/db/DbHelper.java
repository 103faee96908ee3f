/*
 * Creates and manages one SQLite database for a reading app: book records, download progress,
 * per-page notes and bookmarks, and shared attachments. Every method scopes its rows to the user
 * id that PrefereStore reports at call time. Most rows are keyed by a composite string that joins
 * a record id and that user id with an underscore, so the same book or attachment can be stored
 * once per user. Most public methods open the database through the helper, close their cursor and
 * then close the database before returning, so no connection is held between calls. Save methods
 * probe by key and then insert or update, and the shared-attachment readers all map rows through
 * one private cursor-to-object converter.
 */
package com.midero.uclass.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.util.BookPageData;
import com.midero.uclass.util.DownloadInfo;
import com.midero.uclass.util.UclassUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses SQLiteOpenHelper, so the framework calls onCreate on first open and onUpgrade when
 * the stored version is below DATABASE_VERSION. Each method builds a fresh PrefereStore from
 * mContext to read the user id, so a change of user changes which rows every later call sees
 * without reopening anything.
 */
public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Name of the database file opened by the helper; a different name opens a separate, fresh
	 * database.
	 */
	public static String DATABASE_NAME = "UclassBook.db";
	/**
	 * Raising this number makes the next open call onUpgrade with the on-disk version as
	 * oldVersion. A schema change therefore needs both a branch there and the matching change in
	 * onCreate, so that fresh installs and upgraded installs end up with the same tables.
	 */
	public static int DATABASE_VERSION = 4;
	public static String TABLE_BOOKINFO = "book_info";
	public static String TABLE_DOWNLOADINFO = "download_info";
	public static String TABLE_NOTES = "notes_info";
	public static String TABLE_EXERCISE = "exercise";
	// 共享资源表名
	public static String TABLE_SHARED_ATT = "shared_att";

	/**
	 * Used only to construct PrefereStore for the current user id; the superclass constructor
	 * receives the same context.
	 */
	private Context mContext;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// bookInfoId holds bookId + "_" + userId, as built in saveBookInfo. For example, book
		// "b42" for user "u7" becomes "b42_u7", so one book can have one row per user.
		String CREATE_BOOKINFO_SQL = "CREATE TABLE " + TABLE_BOOKINFO
				+ " (bookInfoId VARCHAR(255) PRIMARY KEY, "
				+ "bookId TEXT, bookName TEXT, userID TEXT, comType "
				+ " TEXT, contentType TEXT, entityPath TEXT,"
				+ "bookSize INTEGER, downloadTime INTEGER, totalPage INTEGER, "
				+ "chapterJson TEXT, offset INTEGER, category TEXT, "
				+ "bookPath TEXT, thumbPath TEXT, subjectId TEXT,"
				+ "chapterPath TEXT, coverPath TEXT)";
		db.execSQL(CREATE_BOOKINFO_SQL);
		// One row per notesId. bookmark defaults to 0, so rows inserted without a bookmark value
		// still parse as 0 in the Integer.parseInt reads below.
		String CREATE_NOTES_SQL = "CREATE TABLE " + TABLE_NOTES
				+ " (notesId TEXT PRIMARY KEY, bookId TEXT, pageNum INTEGER, "
				+ "bookmark INTEGER default 0, notes TEXT, graffiti TEXT, "
				+ "bookmarkTittle TEXT, savedTime INTEGER, userId TEXT)";
		db.execSQL(CREATE_NOTES_SQL);
		// downloadId joins the parts in the opposite order to book_info, userId + "_" + bookId,
		// e.g. "u7_b42"; saveDownloadInfo and getDownloadInfoByBookId both build it this way.
		String CREATE_DOWNLOAD_INFO_SQL = "CREATE TABLE "
				+ TABLE_DOWNLOADINFO
				+ " (downloadId VARCHAR(255) PRIMARY KEY, bookId TEXT,"
				+ "bookName TEXT, userId TEXT,"
				+ "fileName TEXT, remoteUrl TEXT, localStoragePath TEXT, "
				+ "extractPath TEXT,"
				+ "totalSize INTEGER, downloadSize INTEGER, downloadComplete INTEGER,"
				+ "beginDownloadTime INTEGER, serverHost TEXT, serverPort INTEGER, "
				+ "serverUserName TEXT, serverPWD TEXT, resourceName TEXT, urlInfoJson TEXT)";
		db.execSQL(CREATE_DOWNLOAD_INFO_SQL);
		String CREATE_EXERCISE_SQL = "CREATE TABLE "
				+ TABLE_EXERCISE
				+ " (id TEXT PRIMARY KEY, bookId TEXT,chapterId TEXT, userId TEXT, "
				+ "result TEXT,totalTopics INTEGER,errorTopics INTEGER, correctRate INTEGER, "
				+ "savedTime TEXT)";
		db.execSQL(CREATE_EXERCISE_SQL);
		
		// Uses the same statement as the upgrade path from below version 3, so both routes produce
		// the same shared_att columns.
		createShareAttTable(db);
	}

	/**
	 * Runs only when the stored version is lower than DATABASE_VERSION. An upgrade from below 3
	 * creates shared_att outright with its full column set. An upgrade from exactly 3 adds the
	 * newer columns to the existing table instead. Any other old version falls through both
	 * branches and leaves the schema unchanged. Exceptions from these steps are printed rather
	 * than rethrown.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(UclassUtils.LOGTAG, "DB onUpgrade  <<>>  oldVersion==  "+oldVersion + "   <<>>  newVersion == " + newVersion);
		try {
			// 旧版本低于3时创建共享资源表
			if (oldVersion < 3) {
				createShareAttTable(db);
			} else if (oldVersion == 3) {
				//更新共享资源表，增加新的字段
				updateShareAttTable(db);
			}
			// Inside the same try, so it is reached only when the schema step above did not throw.
			db.setVersion(newVersion);
		} catch (Exception e) {
			System.out.println("更新数据库失败:" + e);
		}
	}

	/**
	 * Adds 27 columns with one ALTER statement each, because SQLite's ALTER TABLE ADD COLUMN takes
	 * a single column. If any column already exists, that statement throws and the ones after it
	 * are not run. Every column added here also appears in createShareAttTable, which keeps
	 * upgraded and fresh tables alike.
	 */
	private void updateShareAttTable(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN creator_name TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN mediatype_name TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN down_numb INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN res_type TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN fascicule TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN fascicule_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN format TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN format_name TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN grade_level TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN grade_level_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN knowlede TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN konwlede_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN mediatype TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN phase TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN phase_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN publicsher TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN publicsher_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN shiper TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN shiper_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN subject TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN subject_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN type_content TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN type_content_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN download_size LONG;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN chapter_id TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN remoteUrl TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_SHARED_ATT + " ADD COLUMN isFromClassShare TEXT;");
	}

	/**
	 * Declares the full current shared_att column set. id holds attId + "_" + userId, as built in
	 * saveAttInfo. Names such as knowlede, konwlede_id, publicsher and shiper are read and written
	 * under exactly these spellings in saveAttInfo and initAttInfo, so renaming one here alone
	 * breaks those mappings.
	 */
	private void createShareAttTable(SQLiteDatabase db) {
		String CREATE_SHARE_ATT_SQL = "CREATE TABLE "
				+ TABLE_SHARED_ATT
				+ " (id TEXT PRIMARY KEY, attId TEXT, title TEXT,"
				+ "size TEXT, userId TEXT, creator_name TEXT, creat_time TEXT, savedPath TEXT, mimeType TEXT,"
				+ "downloadState INTEGER, serverInfoJson TEXT, savedTime INTEGER, mediatype_name TEXT,"
				+ "down_numb INTEGER, res_type TEXT,fascicule TEXT," + 
				"fascicule_id TEXT,format TEXT,format_name TEXT,grade_level TEXT,grade_level_id TEXT," +
				"knowlede TEXT,konwlede_id TEXT,mediatype  TEXT,phase TEXT,phase_id TEXT,publicsher TEXT," +
				"publicsher_id TEXT,creator TEXT,shiper TEXT,shiper_id TEXT,subject TEXT,subject_id TEXT," +
				"type_content TEXT,type_content_id TEXT,download_size LONG,chapter_id TEXT,remoteUrl TEXT,isFromClassShare TEXT)";
		db.execSQL(CREATE_SHARE_ATT_SQL);
	}


	/**
	 * 
	 * @param sql
	 *            传入查询的SQL语句
	 * @param selectionArgs
	 *            ?方式查询时传入参数
	 * @return 返回查询出来的结果集
	 */
	public Cursor query(String sql, String... selectionArgs) {
		// The database is left open because the returned cursor still reads from it, and the
		// caller is responsible for closing the cursor. selectionArgs bind to the ? placeholders
		// in sql in order.
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(sql, selectionArgs);
	}

	/************************************ 图书表操作 函数定义 ****************************************************/

	/**
	 * 
	 * @return 返回所有图书信息
	 */
	public List<BookInfo> getAllBookInfo() {
		// Returns every book_info row whose userID equals the current user, in the order SQLite
		// yields them, or an empty list when there are none.
		List<BookInfo> list = new ArrayList<BookInfo>();
		String querySql = "SELECT * FROM " + TABLE_BOOKINFO
				+ " where userID = ?";
		SQLiteDatabase db = getReadableDatabase();
		PrefereStore ps = new PrefereStore(mContext);
		Cursor cursor = db.rawQuery(querySql, new String[] { ps.getUserId() });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				BookInfo book = new BookInfo();
				book.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
				book.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
				book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
				book.setBookSize(cursor.getLong(cursor.getColumnIndex("bookSize")));
				book.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadTime")));
				book.setCategory(cursor.getString(cursor.getColumnIndex("category")));
				book.setTotalPage(cursor.getInt(cursor.getColumnIndex("totalPage")));
				book.setFilePath(cursor.getString(cursor.getColumnIndex("bookPath")));
				book.setChapterPath(cursor.getString(cursor.getColumnIndex("chapterPath")));
				book.setThumbsPath(cursor.getString(cursor.getColumnIndex("thumbPath")));
				book.setCoverPath(cursor.getString(cursor.getColumnIndex("coverPath")));
				book.setOffset(cursor.getInt(cursor.getColumnIndex("offset")));
				book.setChapterListJson(cursor.getString(cursor.getColumnIndex("chapterJson")));
				
				book.setComType(cursor.getString(cursor.getColumnIndex("comType")));
				book.setContentType(cursor.getString(cursor.getColumnIndex("contentType")));
				book.setEntityPath(cursor.getString(cursor.getColumnIndex("entityPath")));
				book.setSubjectId(cursor.getString(cursor.getColumnIndex("subjectId")));
				// Entity type and name come from preferences, not from the table. The lookup must
				// return exactly three strings, and only elements 1 and 2 are used; any other
				// shape, or null, leaves both fields unset on the book.
				String[] entityInfo = ps.getBookEntityTypeAndName(book.getBookId());
				if(entityInfo != null && entityInfo.length == 3){
					book.setEntityType(entityInfo[1]);
					book.setEntityTypeName(entityInfo[2]);
				}
				list.add(book);
			}
			cursor.close();
		}

		// Closing here means the next helper call reopens the database rather than reusing this
		// connection.
		db.close();
		return list;
	}

	/**
	 * 
	 * @param bookId
	 *            该图书的唯一标识
	 * @return 根据传入的图书ID返回该图书的图书信息
	 */
	public BookInfo getPdfBookById(String bookId) {
		// Looks up the single row keyed by bookId + "_" + userId and returns null when the current
		// user has no such book. Because the key is the primary key, the loop below runs at most
		// once.
		PrefereStore ps = new PrefereStore(mContext);
		String bookInfoId = bookId + "_" + ps.getUserId();
		String querySql = "SELECT * FROM " + TABLE_BOOKINFO + " WHERE bookInfoId = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] {bookInfoId });
		BookInfo book = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				book = new BookInfo();
				// bookId comes from the argument rather than the row; the two agree because the
				// key embeds it.
				book.setBookId(bookId);
				book.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
				book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
				book.setBookSize(cursor.getLong(cursor.getColumnIndex("bookSize")));
				book.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadTime")));
				book.setCategory(cursor.getString(cursor.getColumnIndex("category")));
				book.setTotalPage(cursor.getInt(cursor.getColumnIndex("totalPage")));
				book.setFilePath(cursor.getString(cursor.getColumnIndex("bookPath")));
				book.setChapterPath(cursor.getString(cursor.getColumnIndex("chapterPath")));
				book.setThumbsPath(cursor.getString(cursor.getColumnIndex("thumbPath")));
				book.setCoverPath(cursor.getString(cursor.getColumnIndex("coverPath")));
				book.setOffset(cursor.getInt(cursor.getColumnIndex("offset")));
				book.setChapterListJson(cursor.getString(cursor.getColumnIndex("chapterJson")));
			
				book.setComType(cursor.getString(cursor.getColumnIndex("comType")));
				book.setContentType(cursor.getString(cursor.getColumnIndex("contentType")));
				book.setEntityPath(cursor.getString(cursor.getColumnIndex("entityPath")));
				book.setSubjectId(cursor.getString(cursor.getColumnIndex("subjectId")));
				String[] entityInfo = ps.getBookEntityTypeAndName(book.getBookId());
				if(entityInfo != null && entityInfo.length == 3){
					book.setEntityType(entityInfo[1]);
					book.setEntityTypeName(entityInfo[2]);
				}
			}
			cursor.close();
		}
		db.close();
		return book;
	}

	/**
	 * 
	 * @param book
	 *            传入要保存的图书信息，如果该图书已经存在于数据库中则更新其信息
	 */
	public void saveBookInfo(BookInfo book) {
		// Upsert: nothing is saved for a null book or an empty bookId. Otherwise the method builds
		// the full row, probes by the composite key, and then inserts a new row or overwrites
		// every listed column of the existing one.
		if (book == null || TextUtils.isEmpty(book.getBookId())) return;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		// This key and the userID value below each read the user id separately; both must return
		// the same id so that the key and the column agree for later lookups.
		String bookInfoId = book.getBookId() + "_" + new PrefereStore(mContext).getUserId();
		values.put("bookInfoId", bookInfoId);
		values.put("bookId", book.getBookId());
		values.put("bookName", book.getBookName());
		values.put("userID", new PrefereStore(mContext).getUserId());
		values.put("bookSize", book.getBookSize());
		values.put("downloadTime", book.getDownloadDate());
		values.put("totalPage", book.getTotalPage());
		values.put("category", book.getCategory());
		values.put("bookPath", book.getFilePath());
		values.put("thumbPath", book.getThumbsPath());
		values.put("chapterPath", book.getChapterPath());
		values.put("coverPath", book.getCoverPath());
		values.put("offset", book.getOffset());
		values.put("chapterJson", book.getChapterListJson());
		values.put("comType", book.getComType());
		values.put("contentType", book.getContentType());
		values.put("entityPath", book.getEntityPath());
		values.put("subjectId", book.getSubjectId());
		String querySql = "SELECT * FROM " + TABLE_BOOKINFO + " WHERE bookInfoId = ?";
		Cursor cursor = db.rawQuery(querySql,
				new String[] {bookInfoId });
		// tempBook stays null unless the probe finds the row, and that null is what selects insert
		// over update.
		BookInfo tempBook = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				tempBook = new BookInfo();
				tempBook.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
			}
			cursor.close();
		}
		if (tempBook == null) {
			db.insert(TABLE_BOOKINFO, null, values);
		} else {
			db.update(TABLE_BOOKINFO, values, "bookInfoId = ?",
					new String[] { bookInfoId });
		}
		db.close();
	}

	/**
	 * 
	 * @param bookId
	 *            图书的唯一标识
	 * @param values
	 *            要更新的字段内容
	 */
	public void updateBookInfo(String bookId, ContentValues values) {
		// Matches on bookId alone, so the update reaches that book's rows for every user, not just
		// the current one. Null or empty values, or an empty bookId, return without opening the
		// database.
		if (values == null || values.size() < 1 || TextUtils.isEmpty(bookId)) return;
		SQLiteDatabase db = getReadableDatabase();
		db.update(TABLE_BOOKINFO, values, "bookId = ?", new String[] { bookId });
		db.close();
	}

	/************************************ 下载信息表操作 定义 ****************************************************/

	/**
	 * 
	 * @param info
	 *            传入下载信息，插入数据库
	 */
	public void saveDownloadInfo(DownloadInfo info) {
		// Uses the same upsert pattern as saveBookInfo, keyed by userId + "_" + bookId. On update
		// every column is overwritten, including downloadSize and downloadComplete.
		if (info == null || TextUtils.isEmpty(info.bookId)) return;
		String downloadId = new PrefereStore(mContext).getUserId() + "_" + info.bookId;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("downloadId", downloadId);
		values.put("bookId", info.bookId);
		values.put("userId", new PrefereStore(mContext).getUserId());
		values.put("bookName", info.bookName);
		values.put("fileName", info.fileName);
		values.put("remoteUrl", info.remotePath);
		values.put("localStoragePath", info.localStoragePath);
		values.put("extractPath",info.extractPath);
		values.put("totalSize", info.totalSize);
		values.put("downloadSize", info.downloadSize);
		values.put("downloadComplete", info.downloadComplete);
		values.put("beginDownloadTime", info.beginDownloadTime);
		values.put("serverHost", info.serverHost);
		values.put("serverPort", info.serverPort);
		values.put("serverUserName", info.serverUserName);
		values.put("serverPWD", info.serverPWD);
		values.put("resourceName", info.resourceName);
		values.put("urlInfoJson", info.urlInfoJson);
		
		String querySql = "SELECT * FROM " + TABLE_DOWNLOADINFO + " WHERE downloadId = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { downloadId });

		// tmpInfo becomes non-null only when a row with this downloadId exists, which selects
		// update instead of insert.
		DownloadInfo tmpInfo = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				tmpInfo = new DownloadInfo();
				tmpInfo.remotePath = cursor.getString(cursor.getColumnIndex("remoteUrl"));
			}
			cursor.close();
		}
		if (tmpInfo == null) {
			db.insert(TABLE_DOWNLOADINFO, null, values);
		} else {
			db.update(TABLE_DOWNLOADINFO, values, "downloadId = ?",
					new String[] { downloadId });
		}
		db.close();
	}

	/**
	 * 
	 * @param bookId
	 *            图书的唯一标识
	 * @return 返回该下载信息
	 */
	public DownloadInfo getDownloadInfoByBookId(String bookId) {
		// Returns null for an empty bookId or when the current user has no download row for it.
		DownloadInfo info = null;
		if (TextUtils.isEmpty(bookId)) return info;
		String downloadId = new PrefereStore(mContext).getUserId() + "_" + bookId;
		String querySql = "SELECT * FROM " + TABLE_DOWNLOADINFO + " WHERE downloadId = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { downloadId});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				info = new DownloadInfo();
				info.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
				info.userId = cursor.getString(cursor.getColumnIndex("userId"));
				info.bookName = cursor.getString(cursor.getColumnIndex("bookName"));
				info.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				info.remotePath = cursor.getString(cursor.getColumnIndex("remoteUrl"));
				info.localStoragePath = cursor.getString(cursor.getColumnIndex("localStoragePath"));
				info.extractPath = cursor.getString(cursor.getColumnIndex("extractPath"));
				info.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
				info.downloadSize = cursor.getLong(cursor.getColumnIndex("downloadSize"));
				// downloadComplete and serverPort are read as strings and parsed, so a null stored
				// value makes parseInt throw out of this method.
				info.downloadComplete = Integer.parseInt(cursor.getString(cursor.getColumnIndex("downloadComplete")));
				info.beginDownloadTime = cursor.getLong(cursor.getColumnIndex("beginDownloadTime"));
				info.serverHost = cursor.getString(cursor.getColumnIndex("serverHost"));
				info.serverPWD = cursor.getString(cursor.getColumnIndex("serverPWD"));
				info.serverUserName = cursor.getString(cursor.getColumnIndex("serverUserName"));
				info.serverPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("serverPort")));
				info.resourceName = cursor.getString(cursor.getColumnIndex("resourceName"));
				info.urlInfoJson = cursor.getString(cursor.getColumnIndex("urlInfoJson"));
			}
			cursor.close();
		}
		db.close();
		return info;
	}

	/**
	 * 
	 * @return 返回所有未下载完成的书籍
	 */
	public List<DownloadInfo> getAllUncompleteDownloadInfo() {
		// Selects the current user's rows whose downloadComplete is 0. The text argument "0"
		// compares equal to the INTEGER column through SQLite's type affinity.
		String querySql = "SELECT * FROM " + TABLE_DOWNLOADINFO + " WHERE downloadComplete = ? and userId = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { "0", new PrefereStore(mContext).getUserId() });
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				// If filling a row throws, the error is logged and the partly filled object is
				// still added below, so the list keeps one entry per matching row.
				try {
					info.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
					info.bookName = cursor.getString(cursor.getColumnIndex("bookName"));
					info.userId = cursor.getString(cursor.getColumnIndex("userId"));
					info.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
					info.remotePath = cursor.getString(cursor.getColumnIndex("remoteUrl"));
					info.localStoragePath = cursor.getString(cursor.getColumnIndex("localStoragePath"));
					info.extractPath = cursor.getString(cursor.getColumnIndex("extractPath"));
					info.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
					info.downloadSize = cursor.getLong(cursor.getColumnIndex("downloadSize"));
					info.downloadComplete = Integer.parseInt(cursor.getString(cursor.getColumnIndex("downloadComplete")));
					info.beginDownloadTime = cursor.getLong(cursor.getColumnIndex("beginDownloadTime"));
					info.serverHost = cursor.getString(cursor.getColumnIndex("serverHost"));
					info.serverPWD = cursor.getString(cursor.getColumnIndex("serverPWD"));
					info.serverUserName = cursor.getString(cursor.getColumnIndex("serverUserName"));
					info.serverPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("serverPort")));
					info.resourceName = cursor.getString(cursor.getColumnIndex("resourceName"));
					info.urlInfoJson = cursor.getString(cursor.getColumnIndex("urlInfoJson"));
				} catch (Exception e) {
					Log.e(UclassUtils.LOGTAG,"getAllUncompleteDownloadInfo :  " + e);
				}
				list.add(info);
			}
			cursor.close();
		}
		db.close();
		return list;
	}

	/**
	 * 
	 * @param remotePath
	 *            图书的唯一标识
	 * @param values
	 *            要修改的内容
	 */
	public void updateDownloadInfo(String remotePath, ContentValues values) {
		// Matches by remoteUrl rather than by the composite key, so every row with that URL,
		// across users, receives the values. Empty input returns early.
		if(values == null || values.size() < 1 || TextUtils.isEmpty(remotePath)){
			return;
		}
		SQLiteDatabase db = getReadableDatabase();
		db.update(TABLE_DOWNLOADINFO, values, "remoteUrl = ?", new String[] { remotePath });
		db.close();
	}

	/**
	 * 删除当前用户该图书的下载信息、图书信息和笔记
	 * @param bookId
	 *            图书的唯一标识
	 */
	public void deleteBookInfo(String bookId) {
		// Removes the current user's rows for this book from download_info, book_info and
		// notes_info; other users' rows for the same book stay.
		SQLiteDatabase db = getReadableDatabase();
		db.delete(TABLE_DOWNLOADINFO, "bookId = ? and userId = ?", new String[] { bookId, new PrefereStore(mContext).getUserId() });
		db.delete(TABLE_BOOKINFO, "bookId = ? and userID = ?", new String[] { bookId, new PrefereStore(mContext).getUserId() });
		db.delete(TABLE_NOTES, "bookId = ? and userId = ?", new String[] { bookId, new PrefereStore(mContext).getUserId() });
		db.close();
	}

	/********************************** 笔记、涂鸦、书签操作 定义 ***********************************/

	/**
	 * 
	 * @param notesId
	 *            笔记的唯一标识
	 * @param values
	 *            要修改的内容
	 */
	public void updateNotesInfo(String notesId, ContentValues values) {
		// notesId is the table's primary key, so at most one row changes. Empty input returns
		// without opening the database.
		if (values == null || values.size() < 1 || TextUtils.isEmpty(notesId)) return;
		SQLiteDatabase db = getReadableDatabase();
		db.update(TABLE_NOTES, values, "notesId = ?",
				new String[] { notesId });
		db.close();
	}

	/**
	 * 保存页面数据，并根据数据将其标记为书签
	 * @param info
	 *            页面数据（笔记、涂鸦、书签）
	 */
	public void savePageData(BookPageData info) {
		// Requires a notesId. The values written on every save carry page, notes, graffiti and
		// user, but not the bookmark fields; those are written only when a bookmark is set on
		// insert or when the flag changes on update.
		if (info == null || info.notesId == null) return;
		SQLiteDatabase db = getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("notesId", info.notesId);
		values.put("bookId", info.bookId);
		values.put("pageNum", info.pageNum);
		values.put("notes", info.notes);
		values.put("graffiti", info.graffiti);
		values.put("userId", new PrefereStore(mContext).getUserId());

		String querySql = "SELECT * FROM " + TABLE_NOTES + " WHERE notesId = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { info.notesId });

		// oldInfo starts empty, and its notesId stays null unless the probe finds a row, which
		// selects the insert branch.
		BookPageData oldInfo = new BookPageData();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				oldInfo.notesId = cursor.getString(cursor.getColumnIndex("notesId"));
				oldInfo.bookMark = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bookmark")));
			}
			cursor.close();
		}
		if (oldInfo.notesId == null) { // 该页无数据
			// A graffiti value of "[]" counts as empty too, so a page with notes "", graffiti "[]"
			// and bookMark 0 adds no row.
			if (TextUtils.isEmpty(info.notes) && (TextUtils.isEmpty(info.graffiti) || info.graffiti.equals("[]"))
					&& info.bookMark != 1) {// 三者均为空，且无当前页书签，则不添加数据库记录
				return;
			}
			// When bookMark is not 1, the insert omits bookmark and the column default of 0
			// applies; savedTime and bookmarkTittle are then left unset.
			if (info.bookMark == 1) { // 书签为1时
				values.put("bookmark", info.bookMark);
				values.put("savedTime", System.currentTimeMillis()); // 以当前为书签保存时间
				values.put("bookmarkTittle", info.bookmarkTittle);
			}
			db.insert(TABLE_NOTES, null, values);
		} else {	// 该页存在记录，则更新保存
			db.update(TABLE_NOTES, values, "notesId = ?",
					new String[] { info.notesId});
			// savedTime and the title are refreshed only when the flag flips, e.g. from 0 to 1 or
			// from 1 to 0. Editing notes on a page that is already bookmarked keeps its original
			// bookmark time and title.
			if (oldInfo.bookMark != info.bookMark) { // 如果新添加了或删除了书签
				ContentValues bookmakrValues = new ContentValues();
				bookmakrValues.put("bookmark", info.bookMark);
				bookmakrValues.put("savedTime", System.currentTimeMillis()); // 以当前为书签保存时间
				bookmakrValues.put("bookmarkTittle", info.bookmarkTittle);
				db.update(TABLE_NOTES, bookmakrValues, "notesId = ?", new String[] { info.notesId });
			}
		}
		db.close();
	}

	/**
	 * 
	 * @param bookId
	 *            图书的唯一标识
	 * @return 返回该图书对应的书签信息
	 */
	public List<BookPageData> getAllBookmarkInfo(String bookId) {
		// Returns the current user's pages with bookmark = 1 for this book, sorted by page number.
		// The list is empty when none match and null only when the cursor is null.
		List<BookPageData> list = null;
		String querySql = "SELECT pageNum, bookmark, savedTime, bookmarkTittle FROM "
				+ TABLE_NOTES + " WHERE bookId = ? and userId = ? and bookmark =? order by pageNum ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { bookId, new PrefereStore(mContext).getUserId(), "1" });
		if (cursor != null) {
			list = new ArrayList<BookPageData>();
			while (cursor.moveToNext()) {
				BookPageData info = new BookPageData();
				// bookId is copied from the argument because the SELECT lists only four columns;
				// notesId, notes and graffiti stay unset on each entry.
				info.bookId = bookId;
				info.pageNum = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("pageNum")));
				info.bookMark = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("bookmark")));
				info.savedTime = cursor.getLong(cursor
						.getColumnIndex("savedTime"));
				info.bookmarkTittle = cursor.getString(cursor
						.getColumnIndex("bookmarkTittle"));
				list.add(info);
			}
			cursor.close();
		}
		db.close();
		return list;
	}

	/**
	 * 根据笔记id加载页面数据
	 * @param notesId
	 *            笔记的唯一标识
	 * @return 页面数据，无记录时各字段为默认值
	 */
	public BookPageData loadPageDataById(String notesId) {
		// Always returns an object. For a null or unknown notesId, every field keeps its
		// BookPageData default, so callers test notesId to tell a stored page from an empty one.
		// bookmarkTittle and userId are not loaded here.
		BookPageData info = new BookPageData();
		if (notesId != null) {
			String querySql = "SELECT * FROM " + TABLE_NOTES + " WHERE notesId = ?";
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(querySql, new String[] { notesId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					info.notesId = cursor.getString(cursor.getColumnIndex("notesId"));
					info.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
					info.pageNum = Integer.parseInt(cursor.getString(cursor.getColumnIndex("pageNum")));
					info.bookMark = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bookmark")));
					info.notes = cursor.getString(cursor.getColumnIndex("notes"));
					info.graffiti = cursor.getString(cursor.getColumnIndex("graffiti"));
					info.savedTime = cursor.getLong(cursor.getColumnIndex("savedTime"));
				}
				cursor.close();
			}
			db.close();
		}
		return info;
	}

	/********************************** 共享资源信息操作 定义 ***********************************/
	
	/**
	 * 保存共享资源信息
	 * @param info
	 */
	public void saveAttInfo(SharedAttachment info) {
		// Insert-only: when a row already exists for attId + "_" + userId, the call leaves it
		// unchanged, so later changes go through updateAttInfo. The open database is passed to
		// isAttExist so the probe and the insert share one connection, which is closed once at the
		// end.
		if(info == null) return;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		String userId = new PrefereStore(mContext).getUserId();
		String id = info.getAttId() + "_" + userId;
		if(!isAttExist(id, db)){
			cv.put("id", id);
			cv.put("attId", info.getAttId());
			cv.put("title", info.getAttTitle());
			// The size column is declared TEXT while the value is put as a Long; initAttInfo reads
			// it back with getInt.
			cv.put("size", Long.valueOf(info.getAttSize()));
			cv.put("userId", userId);
			cv.put("creator", info.getS_creator());
			cv.put("creat_time", info.getS_create_time());
			cv.put("savedPath", info.getSavedPath());
			cv.put("downloadState", info.getDownLoadState());
			cv.put("serverInfoJson", info.getServerInfoJson());
			cv.put("savedTime", info.getDownLoadTime());
			cv.put("mimeType", info.getMimeType());
			cv.put("down_numb", info.getDown_numb());
			cv.put("res_type", info.getRes_type());
			cv.put("fascicule", info.getFascicule());
			cv.put("fascicule_id", info.getFascicule_id());
			cv.put("format", info.getFormat());
			cv.put("format_name", info.getFormat_name());
			cv.put("grade_level", info.getGrade_level());
			cv.put("grade_level_id", info.getGrade_level_id());
			cv.put("knowlede", info.getKnowlede());
			cv.put("konwlede_id", info.getKonwlede_id());
			cv.put("mediatype", info.getMediatype());
			cv.put("mediatype_name", info.getMediatype_name());
			cv.put("phase", info.getPhase());
			cv.put("phase_id", info.getPhase_id());
			cv.put("publicsher", info.getPublicsher());
			cv.put("publicsher_id", info.getPublicsher_id());
			cv.put("creator_name", info.getS_creator_name());
			cv.put("shiper", info.getShiper());
			cv.put("shiper_id", info.getShiper_id());
			cv.put("subject", info.getSubject());
			cv.put("subject_id", info.getSubject_id());
			cv.put("type_content", info.getType_content());
			cv.put("type_content_id", info.getType_content_id());
			cv.put("download_size", info.getDownloadSize());
			cv.put("chapter_id", info.getChapter_id());
			cv.put("remoteUrl", info.remoteUrl);
			cv.put("isFromClassShare", info.getFromClassShare());
			db.insert(TABLE_SHARED_ATT, null, cv);
		}
		db.close();
	}
	
	/**
	 * 判断共享资源是否已存在
	 * @param id
	 * @param db
	 */
	public boolean isAttExist(String id, SQLiteDatabase db){
		// Works on the caller's open database and does not close it, so the caller keeps
		// ownership. Only the cursor is closed, on both the found and the not-found paths.
		String querySql = "select * from " + TABLE_SHARED_ATT + " where id = ?";
		Cursor cursor = db.rawQuery(querySql, new String[]{id});
		if(cursor != null && cursor.moveToNext()){
			cursor.close();
			return true;
		}
		if(cursor != null){
			cursor.close();
		}
		return false;
	}
	

	/**
	 * 判断当前用户是否已有该共享资源的记录
	 * @param attId
	 */
	public boolean isAttDownloaded(String attId){
		// Returns true whenever the current user has any row for attId, whatever its
		// downloadState, since getAttInfoById applies no state filter.
		SharedAttachment  oldAtt = getAttInfoById(attId);
		if(oldAtt ==null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 根据共享资源id获取共享资源信息
	 * @param attId
	 */
	public SharedAttachment getAttInfoById(String attId) {
		// A null attId returns null without opening the database. Otherwise at most one row can
		// match the composite key, so a single moveToNext is enough.
		if(attId == null) return null;
		String userId = new PrefereStore(mContext).getUserId();
		String id = attId + "_" + userId;
		String querySql = "SELECT * FROM " + TABLE_SHARED_ATT + " WHERE id = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { id });
		SharedAttachment attInfo = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				attInfo = initAttInfo(cursor);
			}
			cursor.close();
		}
		db.close();
		return attInfo;
	}
	
	/**
	 * 更新共享资源信息
	 * @param attId
	 * @param values
	 */
	public void updateAttInfo(String attId, ContentValues values) {
		// Builds the same composite id as saveAttInfo, so only the current user's row changes.
		// values go straight to update, so callers must use shared_att column names.
		SQLiteDatabase db = getReadableDatabase();
		String userId = new PrefereStore(mContext).getUserId();
		db.update(TABLE_SHARED_ATT, values, "id = ?",
				new String[] { attId + "_" + userId });
		db.close();
	}
	

	/**
	 * 根据共享资源id删除共享资源
	 * @param attId
	 */
	public void deleteAttInfo(String attId) {
		// Filters on the separate attId and userId columns instead of the composite id.
		// saveAttInfo fills both, so this reaches the same row.
		SQLiteDatabase db = getReadableDatabase();
		String userId = new PrefereStore(mContext).getUserId();
		db.delete(TABLE_SHARED_ATT, "attId = ? and userId = ?", new String[] { attId, userId });
		db.close();		
	}
	
	/**
	 * 获取当前用户的所有共享资源信息
	 */
	public List<SharedAttachment> getAllAttInfo() {
		// Newest first by savedTime, which saveAttInfo fills from getDownLoadTime; an empty list
		// when the user has none.
		List<SharedAttachment> list = new ArrayList<SharedAttachment>();
		String querySql = "SELECT * FROM " + TABLE_SHARED_ATT + " where userId = ? order by savedTime DESC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId() });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SharedAttachment attInfo = initAttInfo(cursor);
				list.add(attInfo);
			}
			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * 根据章节id分页获取已下载的共享资源信息
	 * @param chapterId
	 * @param pageNo
	 * @param pageSize
	 */
	public List<SharedAttachment> getAttInfoListByChapterId(String chapterId, int pageNo, int pageSize) {
		List<SharedAttachment> list = new ArrayList<SharedAttachment>();
		// pageNo is 1-based. For example, pageNo 3 with pageSize 10 gives LIMIT 10 OFFSET 20,
		// which is rows 21 to 30 in savedTime-descending order. Only rows with downloadState 4 for
		// this chapter and user are paged.
		String querySql = "SELECT * FROM " + TABLE_SHARED_ATT + 
				" where userId = ? and chapter_id = ? and downloadState = 4 ORDER BY savedTime DESC LIMIT " + pageSize + " OFFSET " + (pageNo - 1)* pageSize;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId(), chapterId });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SharedAttachment attInfo = initAttInfo(cursor);
				list.add(attInfo);
			}
			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * 根据章节id获取所有已下载的共享资源信息
	 * @param chapterId
	 */
	public List<SharedAttachment> getSyncAttInfoListByChapterId(String chapterId) {
		List<SharedAttachment> list = new ArrayList<SharedAttachment>();
		// Same filter and order as the paged version but without LIMIT, so its size equals
		// getDownloadedResCount for the same chapter and user.
		String querySql = "SELECT * FROM " + TABLE_SHARED_ATT + " where userId = ? and chapter_id = ? and downloadState = 4 ORDER BY savedTime DESC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId(), chapterId });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SharedAttachment attInfo = initAttInfo(cursor);
				list.add(attInfo);
			}
			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * 根据章节id获取所有的已下载的共享资源的数量
	 * @param chapterId
	 */
	public int getDownloadedResCount(String chapterId) {
		int count = 0;
		// COUNT(*) always yields exactly one row, so count takes the stored total and stays 0 only
		// when nothing matches or the cursor is null.
		String querySql = "SELECT COUNT(*) FROM " + TABLE_SHARED_ATT + " WHERE userId = ? AND " +
				"chapter_id = ? AND downloadState = 4";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId(), chapterId });
		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		db.close();
		return count;
	}
	
	/**
	 * 获取当前用户下载状态不为4和5的共享资源信息
	 */
	public List<SharedAttachment> getAttInfoByState() {
		List<SharedAttachment> list = new ArrayList<SharedAttachment>();
		// Excludes states 4 and 5. A row whose downloadState is NULL fails both <> tests in SQL,
		// so it appears in none of the state-filtered lists in this class.
		String querySql = "SELECT * FROM " + TABLE_SHARED_ATT + " WHERE userId = ?" +
				" AND (downloadState <> 4) AND (downloadState <> 5) ORDER BY savedTime DESC";
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId() });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SharedAttachment attInfo = initAttInfo(cursor);
				list.add(attInfo);
			}
			cursor.close();
		}
		db.close();
		return list;
	}
	
	
	/**
	 * 获取当前用户下载状态为5的共享资源信息
	 */
	public List<SharedAttachment> getShareDownloadedAttInfo() {
		List<SharedAttachment> list = new ArrayList<SharedAttachment>();
		// Only rows in state 5, newest first by savedTime.
		String querySql = "SELECT * FROM " + TABLE_SHARED_ATT + " WHERE userId = ?" +
				" AND (downloadState = 5) ORDER BY savedTime DESC";
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId() });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SharedAttachment attInfo = initAttInfo(cursor);
				list.add(attInfo);
			}
			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * 根据游标获取SharedAttachment实体对象
	 * @param cursor
	 */
	private SharedAttachment initAttInfo(Cursor cursor) {
		// Reads the cursor's current row by column name, so it works for any SELECT * on
		// shared_att regardless of column order. The composite id column is not copied into the
		// object. down_numb is declared INTEGER but read with getString, which returns its text
		// form.
		SharedAttachment attInfo = new SharedAttachment();
		attInfo.setAttId(cursor.getString(cursor.getColumnIndex("attId")));
		attInfo.setAttSize(cursor.getInt(cursor.getColumnIndex("size")));
		attInfo.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
		attInfo.setSavedPath(cursor.getString(cursor.getColumnIndex("savedPath")));
		attInfo.setDownLoadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
		attInfo.setServerInfoJson(cursor.getString(cursor.getColumnIndex("serverInfoJson")));
		attInfo.setDownLoadTime(cursor.getLong(cursor.getColumnIndex("savedTime")));
		attInfo.setMimeType(cursor.getString(cursor.getColumnIndex("mimeType")));
		attInfo.setAttTitle(cursor.getString(cursor.getColumnIndex("title")));
		attInfo.setRes_type(cursor.getString(cursor.getColumnIndex("res_type")));
		attInfo.setFascicule(cursor.getString(cursor.getColumnIndex("fascicule")));
		attInfo.setFascicule_id(cursor.getString(cursor.getColumnIndex("fascicule_id")));
		attInfo.setFormat(cursor.getString(cursor.getColumnIndex("format")));
		attInfo.setFormat_name(cursor.getString(cursor.getColumnIndex("format_name")));
		attInfo.setGrade_level(cursor.getString(cursor.getColumnIndex("grade_level")));
		attInfo.setGrade_level_id(cursor.getString(cursor.getColumnIndex("grade_level_id")));
		attInfo.setKnowlede(cursor.getString(cursor.getColumnIndex("knowlede")));
		attInfo.setKonwlede_id(cursor.getString(cursor.getColumnIndex("konwlede_id")));
		attInfo.setMediatype(cursor.getString(cursor.getColumnIndex("mediatype")));
		attInfo.setPhase(cursor.getString(cursor.getColumnIndex("phase")));
		attInfo.setPhase_id(cursor.getString(cursor.getColumnIndex("phase_id")));
		attInfo.setPublicsher(cursor.getString(cursor.getColumnIndex("publicsher")));
		attInfo.setPublicsher_id(cursor.getString(cursor.getColumnIndex("publicsher_id")));
		attInfo.setS_creator(cursor.getString(cursor.getColumnIndex("creator")));
		attInfo.setShiper(cursor.getString(cursor.getColumnIndex("shiper")));
		attInfo.setShiper_id(cursor.getString(cursor.getColumnIndex("shiper_id")));
		attInfo.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
		attInfo.setSubject_id(cursor.getString(cursor.getColumnIndex("subject_id")));
		attInfo.setType_content(cursor.getString(cursor.getColumnIndex("type_content")));
		attInfo.setType_content_id(cursor.getString(cursor.getColumnIndex("type_content_id")));
		attInfo.setS_creator_name(cursor.getString(cursor.getColumnIndex("creator_name")));
		attInfo.setS_create_time(cursor.getString(cursor.getColumnIndex("creat_time")));
		attInfo.setMediatype_name(cursor.getString(cursor.getColumnIndex("mediatype_name")));
		attInfo.setDown_numb(cursor.getString(cursor.getColumnIndex("down_numb")));
		attInfo.setDownloadSize(cursor.getLong(cursor.getColumnIndex("download_size")));
		attInfo.setChapter_id(cursor.getString(cursor.getColumnIndex("chapter_id")));
		attInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remoteUrl")));
		attInfo.setFromClassShare(cursor.getString(cursor.getColumnIndex("isFromClassShare")));
		return attInfo;
	}
	
	
}
