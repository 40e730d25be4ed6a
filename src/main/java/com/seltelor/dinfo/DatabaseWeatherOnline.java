/*
 * Static helpers around one SQLite file in the app's database directory, where tables hold text
 * columns and rows travel as HashMaps of column name to string. Most public methods open their own
 * connection with openDb, check tableExists before touching a table, and close the connection
 * before returning, so each call stands alone and SQL errors are printed rather than thrown. A
 * missing table is created on the first insert, taking its columns from that record's keys.
 * checkDbForUpgrade reports an existing file whose version is still 0, and upgradeDb drops the
 * weather tables and numbers feeds rows whose idx is "-1".
 */
package com.seltelor.dinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class DatabaseWeatherOnline {
	   //Database INFO...
	   private static final String DATABASE_NAME      = "FusionDinfoDb.db";
	   /**
	    * Stamped as the user version when openDb creates the file, and again by checkDbForUpgrade
	    * and upgradeDb.
	    */
	   private static final int DATABASE_VERSION   = 1;
	   
	   /**
	    * Both %s take the table name; the query yields one row holding 1 when a table of that name
	    * exists and no row otherwise.
	    */
	   private static final String TABLE_EXISTS = "SELECT CASE WHEN tbl_name = '%s' THEN 1 ELSE 0 END FROM sqlite_master WHERE tbl_name = '%s' AND type = 'table'";
			
	   
	   /**
	    * Feeds table whose idx column fixFeedsIdx fills during upgradeDb.
	    */
	   public static final String FEEDS_TABLE   	  = "feeds_table";
	   
	 	   
	   public class FeedType
	   {
		 public final static String GOOGLE   = "Private";
		 public final static String MY       = "MY";   
	   }
	   
	   
	   /**
	    * Column names of the feeds table; index maps to the stored column "idx".
	    */
	   public class GoogleFeedsTableFields
	   {
		 public final static String title    = "title";
		 public final static String link  	 = "link";
		 public final static String type  	 = "type";
		 public final static String index    = "idx";
	   }
	
	/**
	 * Drops the table only when tableExists reports it, and the connection is closed inside that
	 * branch; SQL errors are printed, not thrown.
	 */
	public static void deleteTable(String tableName, Context context)
	{
		SQLiteDatabase db = null;
		try
		{
			db = DatabaseWeatherOnline.openDb(context);
			if (DatabaseWeatherOnline.tableExists(db, tableName))
			{
				db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));	
				closeDb(db);
			}
		}
        catch (SQLException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Works on the caller's connection and closes it after a drop, so the caller cannot reuse db
	 * once an existing table was dropped.
	 */
	public static void deleteTable(SQLiteDatabase db, String tableName)
	{
		try
		{
			if (DatabaseWeatherOnline.tableExists(db, tableName))
			{
				db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));	
				closeDb(db);
			}
		}
        catch (SQLException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Removes every row of current_condition, weather and request while keeping their schemas; a
	 * missing table is skipped.
	 */
	public static void emptyWeatherTables(Context context){
		SQLiteDatabase db = null;
		try
		{
			db = DatabaseWeatherOnline.openDb(context);
			
			if (DatabaseWeatherOnline.tableExists(db, "current_condition")){
				// A null where clause makes delete remove all rows.
				db.delete("current_condition", null, null);
			}
			
			if (DatabaseWeatherOnline.tableExists(db, "weather")){
				db.delete("weather", null, null);
			}
			
			if (DatabaseWeatherOnline.tableExists(db, "request")){
				db.delete("request", null, null);
			}
			
			DatabaseWeatherOnline.closeDb(db);
			
		}
        catch (SQLException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Keeps the table and removes its rows; nothing happens if openDb yields null or the table is
	 * missing.
	 */
	public static void emptyTable(Context context, String tableName){
		try
		{
			SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
			
			if (db != null){
				if (DatabaseWeatherOnline.tableExists(db, tableName)){
					db.delete(tableName, null, null);
				}
				DatabaseWeatherOnline.closeDb(db);
			}
		}
        catch (SQLException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Reads the column list from a cursor over the table. Returns true when the column exists and
	 * also when the table is absent, false when the column is missing or an error is thrown; for
	 * example news_list without idx gives false, and fixFeedsIdx then drops it.
	 */
	public static boolean hasField(Context context, String tableName, String fieldName){
		boolean ret = false;
		
		SQLiteDatabase db = null;
		try{
			db = DatabaseWeatherOnline.openDb(context);
			if (db != null){
				if (DatabaseWeatherOnline.tableExists(db, tableName)){
					Cursor dbCursor = db.query(tableName, null, null, null, null, null, null);
					if (dbCursor.getColumnIndex(fieldName) > -1){
						ret = true;
					}else{
						ret = false;	
					}
					dbCursor.close();
				}else{
					// An absent table counts as having the field, so callers see no need to
					// rebuild it.
					ret = true; 
				}
			}
		}catch (Exception e)
        {
            e.printStackTrace();
        }
		// Runs even when openDb returned null, because closeDb swallows the resulting exception.
		DatabaseWeatherOnline.closeDb(db);
		
		return ret;
	}
	

	/**
	 * Any exception from close, including one for a null db, is printed and swallowed, so callers
	 * may pass null.
	 */
	public static void closeDb(SQLiteDatabase db){
		try{
			db.close();	
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
   
    /**
     * Returns a read-write connection, or null when an SQLException other than SQLiteException is
     * thrown.
     */
    public static SQLiteDatabase openDb(Context context) {
		int step = 0;
		SQLiteDatabase ret = null;
	  	
  		try{
	    	
	    	// Open by absolute path first; fall back to creating the database if that fails.
	    	File path = context.getDatabasePath(DATABASE_NAME);
	    	ret = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	    	// step only reaches 1 after a successful open, so the catch below always takes the
	    	// create branch.
	    	step++;
	    } catch (SQLiteException e){
	    	e.printStackTrace();
	    
	        if (step == 0)
		    {
		    	// Creates the file in private mode and stamps DATABASE_VERSION, so a freshly
		    	// created database is not reported by checkDbForUpgrade.
		    	ret = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			    ret.setVersion(DATABASE_VERSION);	
		    }
	    } catch (SQLException e){
	    	e.printStackTrace();
	    }
  		
  		return ret;
    }
    
    /**
     * Returns true only when the file already appears in the app's database list and its user
     * version is still 0, the value SQLite gives a file whose version was never set. As a side
     * effect the version becomes DATABASE_VERSION, so a second call returns false.
     */
    public static boolean checkDbForUpgrade(Context context)
    {
    	boolean ret = false;
    	
        boolean dbExists = false;
        String[] dbs = context.databaseList();
        if (dbs != null && dbs.length > 0)
        {	   
    	    for (int x = 0; x < dbs.length; x++)
     	    {
    		   if (dbs[x].equals(DATABASE_NAME))
    		   {
    			   dbExists = true;
    		   }
    	    }
        }
    	   

    	if (dbExists)
    	{
    		SQLiteDatabase db = openDb(context);
    		if (db != null)
    		{
    			if (db.getVersion() == 0)
                {
                    db.setVersion(DATABASE_VERSION);
                    ret = true;
                }
                closeDb(db);
    		}
	    }
    
	    return ret;
    }
    
    /**
     * Opens or creates the file and stamps the version first, then drops the three weather tables;
     * insertNewRecord recreates a missing table from its record's keys. fixFeedsIdx opens its own
     * connections while this one is still open, and this connection is closed at the end or in the
     * catch blocks.
     */
    public static void upgradeDb(Context context)
    {
    	SQLiteDatabase db = null;
    	
    	try
        {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            db.setVersion(DATABASE_VERSION);

            Preferences.savePrefWeatherLastUpdate(context, 0L);
            
            if (DatabaseWeatherOnline.tableExists(db, "current_condition")) {
            	db.execSQL(String.format("DROP TABLE IF EXISTS %s", "current_condition"));
            }
            
            if (DatabaseWeatherOnline.tableExists(db, "weather")) {
            	db.execSQL(String.format("DROP TABLE IF EXISTS %s", "weather"));
            }
            
            if (DatabaseWeatherOnline.tableExists(db, "request")) {
            	db.execSQL(String.format("DROP TABLE IF EXISTS %s", "request"));
            }

            fixFeedsIdx(context);
            Preferences.upgradePrefNotification(context);
            
            if (db.isOpen())
            {
                db.close();
            }
        }   
        catch (SQLiteException e){
        	e.printStackTrace();
        	
        	if (db != null && db.isOpen())
            {
                db.close();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            if (db.isOpen())
            {
                db.close();
            }
        }
        
    }
    
    
    
    /**
     * Gives each feeds_table row whose idx is "-1" a new value from
     * Preferences.loadAndIncrementPrefLastIdx, matching rows by title, so rows sharing a title all
     * receive the same idx. Afterwards news_list is dropped when it exists without an idx column;
     * hasField returns true for an absent table, so nothing is dropped then.
     */
    private static void fixFeedsIdx(Context context)
    {
    	//Add index to primary feeds table
    	HashMap<Integer, HashMap<String, String>> existing = DatabaseWeatherOnline.readRecords(FEEDS_TABLE, context);
        
    	for (Integer index : existing.keySet()) 
        {
        	HashMap<String, String> rec   =  existing.get(index);
        	// Values come from readRecords, which turns NULL into "", so only a stored "-1"
        	// matches here.
        	if (rec.get(GoogleFeedsTableFields.index).equals("-1"))
        	{
        		String title 		= rec.get(GoogleFeedsTableFields.title);
        		String idx   		= Preferences.loadAndIncrementPrefLastIdx(context);
        		updateRecord(context, DatabaseWeatherOnline.FEEDS_TABLE, GoogleFeedsTableFields.title, title, GoogleFeedsTableFields.index, idx); 	
        	}
        }
       
        if (!DatabaseWeatherOnline.hasField(context, "news_list", GoogleFeedsTableFields.index))
        {
        	//If table exists without idx, delete whole table
        	DatabaseWeatherOnline.deleteTable("news_list", context);
        }
    }
    
    
    
    
	/**
	 * Builds and runs, for fields {title, link}, CREATE TABLE IF NOT EXISTS feeds_table('title'
	 * VARCHAR, 'link' VARCHAR), with column order following the set's iteration order. It uses its
	 * own connection, so insertNewRecord holds two at once, and it returns true only if the table
	 * exists afterwards.
	 */
	private static boolean createTable(String tableName, Set<String> fields, Context context)
    {
    	boolean ret = false;

		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		
		try
        {
			StringBuilder query = new StringBuilder();

			query.append("CREATE TABLE IF NOT EXISTS ");
			query.append(tableName);
			query.append("(");
			
			int count = 0;
			for (String key : fields) 
	        {
	        	query.append("'" + key + "'");
	        	query.append(" ");
	        	query.append("VARCHAR");
	        	count++;
	        	// count equals fields.size() after the last key, so commas go only between columns
	        	// and none trails.
	        	if (count < fields.size())
	        	{
	        		query.append(", ");
	        	}
	        }
	        query.append(")");
	        Log.d("DATABASE", query.toString());
			db.execSQL(query.toString());
			if (DatabaseWeatherOnline.tableExists(db, tableName))
	        {
				ret = true;
	        }
        }
		catch (SQLException e)
        {
            e.printStackTrace();
        }
    	
  		// Reached after a failed statement too, since the catch does not return.
  		db.close();
		
	  	return ret;
    }
    
    
    /**
     * The name is placed into the SQL text, not bound; any exception, including one for a null or
     * closed db, yields false.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName)
    {
    	boolean ret = false;
    	try
    	{
    		String statement = String.format(TABLE_EXISTS, tableName, tableName);
            Cursor c = db.rawQuery(statement, null);
 		    // If the query succeeded, and there are results, the table must exists
 		    if (c.moveToFirst() && c.getInt(0) == 1)
 		    {
 		    	ret = true;
 		    }   
 		    c.close();
   	}	
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
		return ret;
    }


    
	/**
	 * When the table is missing, its schema comes from this record's keys, so later records must
	 * use the same keys to fit. Insert errors and a -1 result are only logged; a null connection
	 * from openDb means nothing is written.
	 */
	public static void insertNewRecord(HashMap<String, String> data, String tableName, Context context)
    {
    	boolean hasTable = false;
    	
		SQLiteDatabase db = openDb(context);
		if (db != null)
		{
			if (!DatabaseWeatherOnline.tableExists(db, tableName))
			{
				hasTable = DatabaseWeatherOnline.createTable(tableName, data.keySet(), context);
			}else
			{
				hasTable = true;
			}
			
			if (hasTable)
			{
		  		ContentValues cv = new ContentValues();
		  		for (String key : data.keySet()) 
		        {
		        	cv.put(key, data.get(key));
		        }
		  		
		  		try
		        {
		  			// Row ID of the new row, or -1 when the insert did not happen.
		  			long rez = db.insert(tableName, null, cv);
		  			Log.d("INSERT RECORD", String.format("Result: %d", rez));
		        } 
	            catch (SQLException e)
	            {
	                e.printStackTrace();
	            }
			}
  		
  		closeDb(db);
		}
    }
    
    
    /**
     * Each record opens and closes its own connection and no transaction spans the list, so a
     * failing record does not undo earlier ones.
     */
    public static void insertNewRecords(ArrayList<HashMap<String, String>> data, String tableName, Context context)
    {
      for (int y=0; y < data.size(); y++)
      {
    	insertNewRecord(data.get(y), tableName, context);  
      }
    }
    
    /**
     * Returns an empty map when the table is missing or empty; NULL columns come back as "".
     */
    public static HashMap<String, String> readRandomRecord(String tableName, Context context){
    	HashMap<String, String> ret = new HashMap<String, String>();
    	
    	try{
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName)){
    			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY RANDOM() LIMIT 1", null);
    		  
    			if (cursor.moveToFirst()) {
    				for (int x = 0; x < cursor.getColumnCount(); x++){
    					ret.put(cursor.getColumnName(x), (cursor.isNull(x)) ? "" : cursor.getString(x));
    				}
    			}
    			cursor.close();
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
    	}catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    
    /**
     * Returns only the first row the query yields, or an empty map; NULL columns become "".
     */
    public static HashMap<String, String> readRecord(String tableName, Context context)
    {
    	HashMap<String, String> ret = new HashMap<String, String>();
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
    		  
    			if (cursor.moveToFirst()) 
    			{
    				for (int x = 0; x < cursor.getColumnCount(); x++)
    				{
    					ret.put(cursor.getColumnName(x), (cursor.isNull(x)) ? "" : cursor.getString(x));
    				}
    			}
    			cursor.close();
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    
    /**
     * Builds its result exactly as readRecord does, from the table's first row.
     */
    public static HashMap<String, String> readRecordByDate(String tableName, Context context, Calendar date)
    {
    	HashMap<String, String> ret = new HashMap<String, String>();
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
    		  
    			if (cursor.moveToFirst()) 
    			{
    				for (int x = 0; x < cursor.getColumnCount(); x++)
    				{
    					ret.put(cursor.getColumnName(x), (cursor.isNull(x)) ? "" : cursor.getString(x));
    				}
    			}
    			cursor.close();
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    /**
     * Returns 0 when the table is missing or an error is thrown.
     */
    public static long countRecords(String tableName, Context context)
    {
    	long ret = 0;
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			ret = DatabaseUtils.queryNumEntries(db, tableName);
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
    		
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    
    /**
     * Keys are 1-based positions in cursor order, so three rows give keys 1, 2 and 3. HashMap
     * iteration does not promise that order, so look rows up by key when order matters.
     */
    public static HashMap<Integer, HashMap<String, String>> readRecords(String tableName, Context context)
    {
    	HashMap<Integer, HashMap<String, String>> ret = new HashMap<Integer, HashMap<String, String>>();
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
    		  	
    			int y = 1;
    			if (cursor.moveToFirst()) {
    				do
    				{	
    					HashMap<String, String> rec = new HashMap<String, String>();
    					for (int x = 0; x < cursor.getColumnCount(); x++)
    					{
    						rec.put(cursor.getColumnName(x), (cursor.isNull(x)) ? "" : cursor.getString(x));
    					}
    					ret.put(y, rec);
    					y++;
    				}while (cursor.moveToNext());
    			}
    			cursor.close();
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    
    /**
     * Same rows as readRecords, kept in cursor order in a list.
     */
    public static ArrayList<HashMap<String, String>> readRecordsArray(String tableName, Context context)
    {
    	ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
    		  	
    			if (cursor.moveToFirst()) {
    				do
    				{	
    					HashMap<String, String> rec = new HashMap<String, String>();
    					for (int x = 0; x < cursor.getColumnCount(); x++)
    					{
    						rec.put(cursor.getColumnName(x), (cursor.isNull(x)) ? "" : cursor.getString(x));
    					}
    					ret.add(rec);
    				}while (cursor.moveToNext());
    			}
    			cursor.close();
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    
    /**
     * field and tableName go into the SQL text as they stand. NULL becomes "", so a column holding
     * both NULL and "" yields "" twice.
     */
    public static ArrayList<String> readDistinctRecordsArray(String tableName, String field, Context context)
    {
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			Cursor cursor = db.rawQuery("SELECT DISTINCT " + field + " FROM " + tableName, null);
    		  	
    			if (cursor.moveToFirst()) {
    				do
    				{	
    					ret.add((cursor.isNull(0)) ? "" : cursor.getString(0));
    					
    				}while (cursor.moveToNext());
    			}
    			cursor.close();
    		}
    		
    		DatabaseWeatherOnline.closeDb(db);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    	
    	return ret;
    }
    
  
    /**
     * Deletes every row where field equals value, which is bound as an argument; returns true when
     * at least one row was removed.
     */
    public static boolean deleteRecord(String tableName, Context context, String value, String field) 
    {
    	boolean ret = false;
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{ 
    			String where = String.format("%s=?", field);
	            int del = db.delete(tableName, where, new String[] {value});
	            if (del > 0)
	            {
	            	ret = true;
	            }
    		}
    		DatabaseWeatherOnline.closeDb(db);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return ret;
    }
    
    /**
     * Works like deleteRecord, with selectField and selectValue as the match.
     */
    public static boolean deleteSelectedFeedRecords(String tableName, Context context, String selectField, String selectValue) 
    {
    	boolean ret = false;
    	
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{
    			String where = String.format("%s=?", selectField);
	            int del = db.delete(tableName, where, new String[] {selectValue});
	            if (del > 0)
	            {
	            	ret = true;
	            }
    		}
    		DatabaseWeatherOnline.closeDb(db);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return ret;
    }
    
    /**
     * Sets updateField to newValue on every row where whereField equals whereValue; a missing
     * table or no match changes nothing.
     */
    public static void updateRecord(Context context, String tableName, String whereField, String whereValue, String updateField, String newValue) 
    {
    	try
        {
    		SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
    		if (DatabaseWeatherOnline.tableExists(db, tableName))
    		{ 
    			ContentValues cv = new ContentValues();
	            cv.put(updateField, newValue);
	            String whereClause = String.format("%s=?", whereField);
	            db.update(tableName, cv, whereClause, new String[] {whereValue});
    		}
    		DatabaseWeatherOnline.closeDb(db);
        } 
        catch (SQLException e)
        {
            e.printStackTrace();
        }

    }
    
    /**
     * WHERE 0 returns no rows, yet the cursor still carries the column names, so the log line
     * reads like "feeds_table: title; link; ".
     */
    public static void listAllFields(Context context, String tableName)
    {
  	   try
     		{
  		   	   SQLiteDatabase db = DatabaseWeatherOnline.openDb(context);
 	   		   if (DatabaseWeatherOnline.tableExists(db, tableName))
 	   		   {	
 	   			 	Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);
 	   			 	   try
 		   			   {    
 		   					    String[] columnNames = c.getColumnNames();
 		   					    StringBuilder s = new StringBuilder();
 		   					    s.append(tableName + ": ");
 		   					    for (String name:columnNames){
 		   					    	s.append(name);
 		   					    	s.append("; ");
 		   					    }
 		   					    Log.i("COLUMN NAMES", s.toString());
 		   			   }
 		   			   finally
 		   			   {
 		   					  c.close();
 		   			   }       	  
 	   		   }
 	   		   DatabaseWeatherOnline.closeDb(db);
 	   	
             } 
             catch (SQLException e)
             {
                 e.printStackTrace();
             }
  	   }
    
}
