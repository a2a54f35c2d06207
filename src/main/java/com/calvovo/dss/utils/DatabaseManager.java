/*
 * Keeps scrapped articles in one SQLite table on the device and hands them back in the same list
 * shape that the server's scrap calls produce: rows newest first, then a trailer row holding the
 * count and every udno. prepare must run first; it keeps a single helper bound to the application
 * context. The static scrap calls reach the database through db() and return false or null while
 * no helper exists. The table is created on first open, and COLUMNS mirrors its column order,
 * which the cursor reads index by index.
 */
package com.calvovo.dss.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;

import java.util.ArrayList;

/**
 * Local scrap store of the free version (SQLite).
 */
public class DatabaseManager extends SQLiteOpenHelper
{
    /**
     * Name and version SQLiteOpenHelper uses to find and open the database file; TABLE is the
     * single table created in onCreate.
     */
    static final String DB_NAME = "scrap.db";
    static final int DB_VERSION = 1;
    static final String TABLE = "scrap";

    // Stored article fields, in column order after udno
    static final String[] COLUMNS = { "udno", "cno", "isn", "subject", "content", "sct", "sct_name", "gcc",
            "nct", "nct_name", "keyword", "publish_date", "image_width", "image_height", "file_size",
            "page_no", "page_name", "image_name", "image_path", "image_list", "poly", "url" };

    /**
     * The one shared helper; only prepare replaces it.
     */
    static DatabaseManager sInstance = null;

    final Context mContext;

    DatabaseManager(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    // Opens the store; the scrap calls below use it.
    public static synchronized DatabaseManager prepare(Context context)
    {
        Context app = context.getApplicationContext();
        // Comparing with the application context rather than the passed one lets activities
        // calling prepare in turn reuse one helper. A new helper is made only on the first call or
        // when the application context differs, and the old one is closed first so its connection
        // is not left open.
        if (sInstance == null || sInstance.mContext != app)
        {
            if (sInstance != null)
                sInstance.close();
            sInstance = new DatabaseManager(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // udno is the AUTOINCREMENT key, so each new scrap gets a larger udno and "udno DESC" in
        // getScrapList yields newest first.
        db.execSQL("CREATE TABLE " + TABLE + " (udno INTEGER PRIMARY KEY AUTOINCREMENT, cno INTEGER, isn INTEGER, "
                + "subject TEXT, content TEXT, sct TEXT, sct_name TEXT, gcc TEXT, nct TEXT, nct_name TEXT, "
                + "keyword TEXT, publish_date INTEGER, image_width INTEGER, image_height INTEGER, "
                + "file_size INTEGER, page_no INTEGER, page_name TEXT, image_name TEXT, image_path TEXT, "
                + "image_list TEXT, poly TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    static synchronized SQLiteDatabase db()
    {
        // getWritableDatabase creates the file and runs onCreate on first use, so the table exists
        // before any insert or query.
        return sInstance != null ? sInstance.getWritableDatabase() : null;
    }

    // Stores the article as a new scrap; false when the store is not open or the insert failed.
    public static boolean scrapArticle(ArticleInfo info)
    {
        SQLiteDatabase db = db();
        if (db == null || info == null)
            return false;

        ContentValues v = new ContentValues();
        v.put("cno", info.cno);
        v.put("isn", info.isn);
        v.put("subject", info.subject);
        v.put("content", info.content);
        v.put("sct", info.sct);
        v.put("sct_name", info.sctName);
        v.put("gcc", info.gcc);
        v.put("nct", info.nct);
        v.put("nct_name", info.nctName);
        v.put("keyword", info.keyword);
        v.put("publish_date", info.publishDate);
        v.put("image_width", info.imageWidth);
        v.put("image_height", info.imageHeight);
        v.put("file_size", info.fileSize);
        v.put("page_no", info.pageNo);
        v.put("page_name", info.pageName);
        v.put("image_name", info.imageName);
        v.put("image_path", info.imagePath);
        v.put("image_list", info.imageList);
        // The poly point list is stored as one text column, e.g. [12, 40, 7] becomes "12,40,7",
        // and is split back on commas when read.
        v.put("poly", info.poly != null ? TextUtils.join(",", info.poly) : null);
        v.put("url", info.url);
        // insert returns -1 on failure; the generated udno is not written back into info.
        return db.insert(TABLE, null, v) != -1;
    }

    // All scraps, newest first, then the trailer row (total count and all udnos); null when the store is not open.
    public static ArrayList<ArticleInfo> getScrapList()
    {
        SQLiteDatabase db = db();
        if (db == null)
            return null;

        ArrayList<ArticleInfo> list = new ArrayList<>();
        ArticleInfo trailer = new ArticleInfo();
        trailer.scrapList = new ArrayList<>();

        // Columns come back in COLUMNS order, so the indexes 0 to 21 below must match that array.
        Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "udno DESC");
        try
        {
            while (c.moveToNext())
            {
                ArticleInfo info = new ArticleInfo();
                info.udno = c.getLong(0);
                info.cno = c.getLong(1);
                info.isn = c.getInt(2);
                info.subject = c.getString(3);
                info.content = c.getString(4);
                info.sct = c.getString(5);
                info.sctName = c.getString(6);
                info.gcc = c.getString(7);
                info.nct = c.getString(8);
                info.nctName = c.getString(9);
                info.keyword = c.getString(10);
                info.publishDate = c.getLong(11);
                info.imageWidth = c.getInt(12);
                info.imageHeight = c.getInt(13);
                info.fileSize = c.getInt(14);
                info.pageNo = c.getInt(15);
                info.pageName = c.getString(16);
                info.imageName = c.getString(17);
                info.imagePath = c.getString(18);
                info.imageList = c.getString(19);
                String poly = c.getString(20);
                // Null or empty text leaves info.poly null rather than an empty list.
                if (poly != null && poly.length() > 0)
                {
                    info.poly = new ArrayList<>();
                    for (String n : poly.split(","))
                        info.poly.add(Integer.parseInt(n));
                }
                info.url = c.getString(21);
                list.add(info);
                // The trailer collects udnos in the same newest-first order as the rows.
                trailer.scrapList.add(info.udno);
            }
        }
        finally
        {
            c.close();
        }

        // totalCount is taken before the trailer itself is appended, so it counts only real rows;
        // with no scraps the list holds just the trailer with 0.
        trailer.totalCount = list.size();
        list.add(trailer);
        return list;
    }

    public static boolean removeScrap(ArticleInfo info)
    {
        // Deletes by the row key alone; a null info gives false without touching the store.
        return info != null && removeScrap(info.udno);
    }

    public static boolean removeScrap(Long... udnos)
    {
        SQLiteDatabase db = db();
        if (db == null || udnos == null)
            return false;

        // All deletes run in one transaction, so either every listed udno is removed or, if an
        // exception escapes, none is.
        db.beginTransaction();
        try
        {
            for (Long udno : udnos)
            {
                // Null entries are skipped; a udno with no matching row deletes nothing, and the
                // result is still true whenever the store is open.
                if (udno != null)
                    db.delete(TABLE, "udno = ?", new String[] { String.valueOf(udno) });
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return true;
    }
}
