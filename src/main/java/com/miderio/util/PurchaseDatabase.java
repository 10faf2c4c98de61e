/*
 * Keeps purchases on the device in one SQLite table, keyed by order id, along with a count of
 * server calls for each. The constructor opens the database for writing, and Android calls
 * onCreate to build the table the first time. addPurchase stores a row and tallies that product's
 * rows, getLocalPurchase picks a row to report, updateCallServerCount records the count for an
 * order, and removePurchase drops a row by order id. Rows whose count is above 10 are skipped by
 * getLocalPurchase, and updateCallServerCount deletes them. Every method uses the one connection
 * held in mDb, so close must be the last call.
 */
package com.miderio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Local database of purchases that still have to be reported to the server.
 * Does not include all possible fields of a purchase.
 */
public class PurchaseDatabase{

    private static final String DATABASE_NAME = "legionmania.db";
    
    private static final String PURCHASE_HISTORY_TABLE_NAME = "lm_history";
    private static final String TAG = "PurchaseDatabase"; 
    
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_ORIGINAL_JSON_COL = "originalJson";
    static final String HISTORY_SIGNATURE_COL = "signature";
    static final String HISTORY_CALL_SERVER_COUNT_COL = "callServerCount";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold an
     * older database file.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * The order here sets the cursor indexes read in addPurchase and getLocalPurchase: 0 is order
     * id, 2 is state, 6 is signature and 7 is call count. This order differs from the column order
     * in CREATE TABLE, so code that reads by index must follow this array.
     */
    private static final String[] HISTORY_COLUMNS =
        { HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_ORIGINAL_JSON_COL, HISTORY_SIGNATURE_COL, HISTORY_CALL_SERVER_COUNT_COL};

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        // The purchase history is dropped when the table is rebuilt.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if(newVersion!=DATABASE_VERSION){
        		try{
	                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
	                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
	                createPurchaseTable(db);
        		} catch(Exception e){
        			Log.d(TAG, e.getMessage());
        		}
        	}
        }

        public void createPurchaseTable(SQLiteDatabase db) {
            // The order id is the primary key, so each order has at most one row, while a product
            // id may appear in many rows.
            String createHistoryTableCommand = "CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME  + "("
                + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " 
                + HISTORY_STATE_COL + " INTEGER, "
                + HISTORY_PRODUCT_ID_COL + " TEXT, "
                + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                + HISTORY_PURCHASE_TIME_COL + " INTEGER, "
                + HISTORY_ORIGINAL_JSON_COL + " TEXT, " 
                + HISTORY_SIGNATURE_COL + " TEXT, " 
                + HISTORY_CALL_SERVER_COUNT_COL + " INTEGER)";
            db.execSQL(createHistoryTableCommand);
        }
    }

    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // If the file cannot be opened for writing, getWritableDatabase throws and no
        // PurchaseDatabase is created.
        mDb = mDatabaseHelper.getWritableDatabase(); // This creates the database if it doesn't exist.
    }

    /**
     * Closes the database helper.
     */
    public void close() {
        // The helper also closes the database it opened, so mDb cannot be used after this call.
        mDatabaseHelper.close();
    }

    private void insertOrder(String orderId, String sku, int purchaseState, long purchaseTime,
            String developerPayload, String originalJson, String signature) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, sku);
        values.put(HISTORY_STATE_COL, purchaseState);
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        values.put(HISTORY_ORIGINAL_JSON_COL, originalJson);
        values.put(HISTORY_SIGNATURE_COL, signature);
        values.put(HISTORY_CALL_SERVER_COUNT_COL, 0);
        // replace overwrites any existing row with the same order id, which also resets its call
        // count to 0.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }

    public void updateCallServerCount(String orderId, int count){
    	// A count of 11 or more deletes the row, while a count of 10 or less is stored. This
    	// matches the limit in getLocalPurchase.
    	if(count>10){
    		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_ORDER_ID_COL + "=?", new String[]{orderId});
    	} else {
	    	ContentValues values = new ContentValues();
	        values.put(HISTORY_ORDER_ID_COL, orderId);
	        values.put(HISTORY_CALL_SERVER_COUNT_COL, count);
	    	mDb.update(PURCHASE_HISTORY_TABLE_NAME, values, HISTORY_ORDER_ID_COL + "=?", new String[]{orderId});
    	}
    }
    
    public int addPurchase(String orderId, String sku, int purchaseState, long purchaseTime,
            String developerPayload, String originalJson, String signature) {
        // The new row is written first, so the tally below includes it.
        insertOrder(orderId, sku, purchaseState, purchaseTime, developerPayload, originalJson, signature);
        Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, HISTORY_PRODUCT_ID_COL + "=?",
                new String[] {sku}, null, null, null, null);

        // Only rows with the same product id are counted. For example, states 0, 0 and 2 give 1 -
        // 1 + 1 = 1. Any state other than 0 or 2 leaves the count unchanged.
        int quantity = 0;
        if (c == null) {
            quantity = 0;
        } else {
            try {
                while (c.moveToNext()) {
                    int state = c.getInt(2);
                    // 0 = purchased, 2 = refunded
                    if (state == 0){
                        quantity++;
                    } else if (state == 2){
                        quantity--;
                    }
                }

                // If this was the last purchase of this product, remove the row for it.
                if (quantity == 0) {
                    // This deletes every row for the product, including the one just inserted. For
                    // example, states 0 and 2 give 0, so both rows go.
                    mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_PRODUCT_ID_COL + "=?", new String[] {sku});
                }
            } finally {
                if (c != null) {
                	c.close();
                }
            }
        }
        // The result can be negative when refunded rows outnumber purchased ones, and then no rows
        // are deleted.
        return quantity;
    }
    
    public void removePurchase(String orderId){
    	try{
    		// An order id with no row deletes nothing. Errors are only logged, so the caller is
    		// not told whether a row was removed.
    		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_ORDER_ID_COL + "=?", new String[]{orderId});
    	} catch(Exception e){
    		Log.e(TAG, e.getMessage());
    	}
    }

    /**
     * Returns the first stored purchase that has been reported to the server
     * at most 10 times.
     * @return the purchase, or null if there is none.
     */
    public Purchase getLocalPurchase()
    {
    	Purchase purchase=null;
        // The query has no ORDER BY, so the row that counts as "first" follows SQLite's scan
        // order.
        Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null,
                null, null, null, null, null);
        if (c != null) {
            try {
            	while(c.moveToNext()){ 
            		int callServerCount=c.getInt(7);
            		// Rows with a count above 10 are passed over, so one such row does not block
            		// the rows after it.
            		if(callServerCount>10){
            			continue;
            		}
            		purchase=new Purchase();
            		purchase.mOrderId=c.getString(0);
            		purchase.mSku=c.getString(1);
            		purchase.mPurchaseState=c.getInt(2);
            		purchase.mPurchaseTime=c.getLong(3);
            		purchase.mDeveloperPayload=c.getString(4);
            		purchase.mOriginalJson=c.getString(5);
            		purchase.mSignature=c.getString(6);
            		// The caller reads this count, and after each new server call it can pass
            		// count + 1 to updateCallServerCount.
            		purchase.callServerCount=callServerCount;
            		break;
            	}
            } catch(Exception e){
            	// Return whatever has been read so far.
            } finally {
                if (c != null) {
                	c.close();
                }
            }
        }
        return purchase;
    }
}
