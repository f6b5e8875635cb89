/*
 * Keeps the app's local SQLite store: people, logins, traders, households, goods, vouchers, cards,
 * admin permissions, and rpt tables that log card reads, transactions, check-ins, locations and
 * new-household postings. A single static connection, db, is shared by every instance and by the
 * static saveLocation; openDataBase fills it through SQLiteOpenHelper, which runs onCreate or
 * onUpgrade on first open, and then caches the table list. The query helpers take raw SQL text and
 * turn cursors into strings, lists, maps or ints. Writes passed to execute or query record a
 * per-table DBTOUCH time; logDBUpdate needs listTables to have filled its list first.
 */
package org.dorlaria.up2u;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class cDatabase extends SQLiteOpenHelper
{
    private static String DB_NAME = "up2u";

    private final String TAG = "PC_DB";
    /**
     * Static, so every cDatabase instance and saveLocation use the same connection; null until
     * opened.
     */
    public static SQLiteDatabase db; 	// database object
    private static final int DATABASE_VERSION = 1; // increment this when updating structure so upgrade method gets called.
    /**
     * Kept only to show a Toast when an upgrade fails.
     */
    private Context ctx;

    /**
     * Setting the shared db back to null means the next helper call reopens it through this
     * instance's getWritableDatabase.
     */
    cDatabase(Context ctx)
    {
        super(ctx, DB_NAME, null, DATABASE_VERSION);
        Log.v(TAG, "Create database version " + DATABASE_VERSION + " : " + getDatabaseName());
        db = null;
        this.ctx = ctx;
    }

    /**
     * getWritableDatabase triggers onCreate or onUpgrade when needed before returning, so the
     * table list is built only after the tables exist.
     */
    public void openDataBase()
    {
        Log.v(TAG, "open writeable database object " + getDatabaseName());
        if (db == null)
        {
            db = this.getWritableDatabase();
        }
        if (db != null)
        {
            listTables();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Must come before any execute call: execute opens the database when db is null, and
        // calling getWritableDatabase again while the helper is still opening would fail.
        if(cDatabase.db==null) {
            cDatabase.db=db;
        }

        try {
            Log.v(TAG, "make tables");
/*
Logins; loginPID refers to the user's person record
*/
            execute("CREATE TABLE IF NOT EXISTS tblLogin ("
                    + " loginID INT PRIMARY KEY NOT NULL,"
                    + "loginPID INT NOT NULL,"
                    + "loginUserName CHAR(128) NOT NULL ,"
                    + "loginPWD CHAR(64) NOT NULL ,"
                    + "loginOneUsePwd CHAR(64) ,"
                    +  "loginActive INT ,"
                    + "loginTries INT ,"
                    + "loginPwdreminder CHAR(128) ,"
                    + "loginNotes TEXT ,"
                    + "loginLastSeen DATETIME,"
                    + "_ts DATETIME);");
            // This index and the others below have no IF NOT EXISTS, so when onUpgrade reruns
            // onCreate they fail. execute logs that and returns false, and the rest of the script
            // still runs.
            execute("CREATE INDEX loginPID_idx ON tblLogin(loginPID)");

/*
People-
All people have one person record.
*/
            execute("CREATE TABLE IF NOT EXISTS tblPerson ("
                    + " pID INT PRIMARY KEY NOT NULL,"
                    + "pName CHAR(128) NOT NULL,"
                    + "pGender CHAR(1) NOT NULL,"
                    + "pDOB DATE," // nullable
                    + "pEmail CHAR(128),"
                    + "pEmailValKey INT,"
                    + "pEmailValidated INT,"
                    + "pMobile1 CHAR(30),"
                    + "pMobile2 CHAR(32),"
                    + "pMobile1Validated INT,"
                    + "pMobile2validated INT,"
                    + "pMobile1ValKey INT,"
                    + "pMobile2ValKey INT,"
                    + "pNotes TEXT,"
                    + "pOrganisation CHAR(32),"
                    + "pHeight INT ,"
                    + "pMainPhoto INT ,"
                    + "pAddedOn DATE,"
                    + "_ts DATETIME);");

/*
Traders reference a person record (tPID)
*/
            execute("CREATE TABLE IF NOT EXISTS tblTrader ("
                    + " tID INT PRIMARY KEY NOT NULL,"
                    + "tPID INT NOT NULL,"
                    + "tReferenceNo CHAR(64),"
            		+ "tTraderName CHAR(128),"
            		+ "tActive INT,"
                    + "tPIN CHAR(64),"
            		+ "tRegionCode CHAR(20),"
					+ "tCategory1 CHAR(64),"
                    + "tCategory2 CHAR(64),"
                    + "tLatitude DOUBLE,"
                    + "tLongitude DOUBLE,"
                    + "tNotes TEXT,"
                    + "_ts DATETIME);");
            execute("CREATE INDEX traderPID_idx ON tblTrader(tPID)");
/*
Households, bNomineePID is the nominated recipient's person record PID
*/

            String sql="CREATE TABLE IF NOT EXISTS tblHousehold ("
                    + " bID INT PRIMARY KEY NOT NULL,"
                    + "bNomineePID INT "
                    + ",bHouseholdName CHAR(128)"
					+ ",bLatitude FLOAT,bLongitude FLOAT"
                    + ",bReferenceNo CHAR(64)"
                    + ",bActive INT"
                    + ",bApproved INT"
                    + ",bSkill CHAR(32)"
                    + ",bBoma CHAR(32)"
                    + ",bPayam CHAR(32)"
                    + ",bCounty CHAR(32)"
            		+ ",bRegionCode CHAR(20)"
                    + ",bCategory1 CHAR(128)"
                    + ",bCategory2 CHAR(128)"
                    + ",bCategory3 CHAR(128)"
                    + ",bPIN INT"
                    + ",bNomineeRelation CHAR(32)"
                    + ",bNotes TEXT"
                    + ",bAgeArray TEXT"
                    + ",bHouseholdCount INT"
                    + ",bCreated TEXT"
                    + ",bCreatedOn CHAR(64)"
                    + ",_ts DATETIME"
                    + ")";
            // Each execute call catches its own error, logs it and returns false, so one failed
            // statement does not stop the statements after it.
            execute(sql);
            execute("CREATE INDEX NPID_idx ON tblHousehold(bNomineePID)");

            // In SQLite only a column declared exactly "INTEGER PRIMARY KEY" becomes the rowid
            // alias, so these INT keys get no automatic values. Every insert into a tbl table must
            // supply its own ID, and NOT NULL rejects a missing one.
            execute("CREATE TABLE IF NOT EXISTS tblGoods ("
                    + " gID INT PRIMARY KEY NOT NULL,"
                    + "gName CHAR(64),"
                    + "gUnits CHAR(32),"
                    + "gCardLoc INT,"
                    + "gDescription TEXT,"
                    + "_ts DATETIME);");

/**
 * stores information about vouchers given
 */
            execute("CREATE TABLE IF NOT EXISTS tblVoucher ("
                    + " vID INT PRIMARY KEY NOT NULL,"
                    + "vType INT,"
                    + "vOnCard INT,"
                    + "vSeq INT,"
                    + "vBID INT,vStartDate DATE NOT NULL,"
                    + "vBatchName CHAR(24) NOT NULL,"
                    + "vAddedBy INT,"
                    + "vAddedOn TIMESTAMP,"
                    + "_ts DATETIME);");


            execute("CREATE TABLE IF NOT EXISTS tblVoucherGoods ("
                    + " vgID INT PRIMARY KEY NOT NULL,"
                    + "vgVType INT,"
                    + "vgGID INT,"
                    + "vgQty INT,"
                    + "_ts DATETIME);");
            // One index covers vgGID and the other covers vgVType, for lookups from either side of
            // the voucher-goods link.
            execute("CREATE INDEX voiderGID_idx ON tblVoucherGoods(vgGID)");
            execute("CREATE INDEX voiderVID_idx ON tblVoucherGoods(vgVType)");

            execute("CREATE TABLE IF NOT EXISTS tblVoucherType ("
                    + " vtID INT PRIMARY KEY NOT NULL,"
                    + "vtActive INT,"
                    + "vtLayout INT,"
                    + "vtValidity INT,"
                    + "vtName CHAR(24) NOT NULL,"
                    + "vtDescription TEXT,"
                    + "_ts DATETIME);");

            execute("CREATE TABLE IF NOT EXISTS tblVoucherTypeGoods ("
                    + " vtgID INT PRIMARY KEY NOT NULL,"
                    + "vtgVTID INT,"
                    + "vtgGID INT,"
                    + "vtgQty INT,"
                    + "_ts DATETIME);");

/*
 Cards:
cHID is the household that owns the card
*/
    execute("CREATE TABLE IF NOT EXISTS tblCard ("
            + " cID INT PRIMARY KEY NOT NULL,"
            + "cCardNo INT NOT NULL,"
            + "cHID INT NOT NULL,"
            + "cPID INT ,"
            + "cActive INT ,"
            + "cIssue DATE,"
            + "cExpiry DATE,"
            + "cType CHAR(64),"
            + "cCapacity INT,"
            + "cPrinted INT,"
            + "_ts DATETIME);");

/**
 * Admin permissions
 */

        execute("CREATE TABLE IF NOT EXISTS tblAdminPerm ("
                + " apID INT PRIMARY KEY NOT NULL,"
                + "apPID INT NOT NULL,"
                + "apPerm CHAR(128) NOT NULL,"
                + "_ts DATETIME);");

/**
 * Reports
 */
        execute("CREATE TABLE IF NOT EXISTS rptCardReads ("
			    + " crLocalID INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "crCardNo INT NOT NULL,"
			    + "crTimeStamp TEXT,"
			    + "crContents TEXT,"
			    + "crTID INT,"
			    + "crMachineID TEXT,"
			    + "crVoucher INT"
			    + ");");
        // rpt tables use INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns rising local IDs
        // that are never reused, tracked in sqlite_sequence.
        execute("CREATE TABLE IF NOT EXISTS rptTransactions ("
			    + " trLocalID INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "trCardNo INT,"
			    + "trTimeStamp TEXT,"
			    + "trContents TEXT,"
			    + "trTID INT,"
			    + "trMachineID TEXT"			    
			    + ");");  
        
        execute("CREATE TABLE IF NOT EXISTS rptValueTransactions ("
	    	 + " vtLocalID INTEGER PRIMARY KEY AUTOINCREMENT,"
	    	 + "vtCardNo INT,"
	    	 + "vtTimeStamp TEXT,"
	    	 + "vtContents TEXT,"
	    	 + "vtTotalValue INT,"
	    	 + "vtTID INT,"
	    	 + "vtMachineID TEXT"			    
	    	 + ");");

        execute("CREATE TABLE IF NOT EXISTS rptCheckInOut ("
                + " chLocalID INTEGER PRIMARY KEY AUTOINCREMENT,"
		    	+ "chBID INT,"    
		    	+ "chTimeStamp TEXT,"
		    	+ "chCheckIn INT,"   
		    	+ "chCheckOut INT,"
                + "chMachineID TEXT"
                + ",chPID INT"
                + ");");

        // Also used on its own by name, so the location table's definition lives in one method.
        createLocationTable();

        /**
         * new household posting
         */
        sql="CREATE TABLE IF NOT EXISTS rptNewHousehold ("
                + " nhLocalID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bEditedHID INT "
                + ",bEditedPID INT "
                + ",bHouseholdName CHAR(128)"
                + ",bLatitude FLOAT,bLongitude FLOAT"
                + ",bReferenceNo CHAR(64)"
                + ",bActive INT"
                + ",bApproved INT"
                + ",bSkill CHAR(32)"
                + ",bBoma CHAR(32)"
                + ",bPayam CHAR(32)"
                + ",bCounty CHAR(32)"
                + ",bRegionCode CHAR(20)"
                + ",bCategory1 CHAR(128)"
                + ",bCategory2 CHAR(128)"
                + ",bCategory3 CHAR(128)"
                + ",bPIN INT"
                + ",bNomineeRelation CHAR(32)"
                + ",bNotes TEXT"
                + ",bAgeArray TEXT"
                + ",bHouseholdCount INT"
                + ",bCreated TEXT"
                + ",bCreatedOn CHAR(64)"
                + ",_ts DATETIME"
                + ", pName TEXT , pGender TEXT, pDOB TEXT, nhUUID TEXT , nhMachineID TEXT , nhPicRef TEXT, nhTimestamp TEXT)";
		// rptNewHousehold has the household columns with bEditedHID and bEditedPID in place of bID
		// and bNomineePID. It also carries the nominee's name, gender and date of birth, plus an
		// ID, machine, picture reference and timestamp for each posting.
		execute(sql);

        }
        catch(Exception e)
        {
            Log.e(TAG, " Error creating database tables " + e.getMessage());
            // Ends the app process when an exception escapes here.
            System.exit(0);
        }

    }

    //----------------------- Это нужно, чтобы менять структуру базы данных
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, String.format("Update database from %d to %d", oldVersion, newVersion));
        if(cDatabase.db==null) {
            cDatabase.db=db;
        }
        try{
            // Rerunning the create script adds only missing tables; CREATE TABLE IF NOT EXISTS
            // leaves existing tables and their columns unchanged.
            onCreate(db); // creates any tables that are missing
        } catch (Exception e)
        {
            Log.d("PC_DB", "onUpgrade: failed " + e.getMessage());
            // ctx is needed here because a Toast must have a Context. The message is shown before
            // the process exits.
            Toast.makeText(ctx, String.format("Database Upgrade failed %s",e.getMessage()), Toast.LENGTH_LONG).show();
            System.exit(0);
        }

    }
//--------------------------------

    private ArrayList<String> mlTableList; 		// list of table names
    private ArrayList<String> mlSendTableList;	// list of tables to send

// ------------------------ Location tracking functions
    private void createLocationTable() {
        // STRING is not an SQLite type name, so those columns get numeric affinity under SQLite's
        // type rules.
        String sql="CREATE TABLE IF NOT EXISTS rptLocation ("
                +" gpsLocalID INTEGER PRIMARY KEY AUTOINCREMENT"
                +",gpsLat FLOAT"
                +",gpsLong FLOAT"
                +",gpsAlt FLOAT"
                +",gpsAcc FLOAT"
                +",gpsTS INT"
                +",gpsTimeStamp DATETIME"
                +",gpsDateTime STRING"
                +",gpsSource STRING"
                +",gpsMachineID STRING);";
        execute(sql);
    }

    /**
     * Static, so it works only after some instance has opened the shared db. Before that the fix
     * is dropped without any notice.
     */
    public static void saveLocation(String src, Location location) {

        if (db == null) return;
        ContentValues values = new ContentValues();
        values.put("gpsLat", location.getLatitude());
        values.put("gpsLong", location.getLongitude());
        values.put("gpsAlt", location.getAltitude());
        values.put("gpsAcc", location.getAccuracy());
        // gpsTS holds the fix time in epoch milliseconds, as Location.getTime reports it.
        values.put("gpsTS", location.getTime());

        // gpsDateTime is the fix time, while gpsTimeStamp below is the time the row was written,
        // so the two can differ for a delayed fix.
        Date netDate = (new Date(location.getTime()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("Etc/UTC");
        // format times in UTC
        sdf.setTimeZone(timeZone);
        String gpsDateTime = sdf.format(netDate);
        values.put("gpsDateTime", gpsDateTime);
        values.put("gpsSource", src);
        values.put("gpsMachineID", cGlobal.getInstallationUUID());
        values.put("gpsTimeStamp", cUtils.getISOTimeStampUTC());

        db.insert("rptLocation", null, values);


        // clear out anything older than two months
        Calendar calendar = Calendar.getInstance(timeZone);
        // Calendar.add with MONTH keeps the day of month but clamps it to the target month's
        // length, so the cutoff is two calendar months back, not a fixed number of days.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MONTH, -2);
        String clearBefore = sdf.format(calendar.getTime());

        // This is a text comparison of gpsTimeStamp against a "yyyy-MM-dd HH:mm:ss" string, so the
        // order holds while both start with the year-first date. Rows with a null gpsTimeStamp are
        // removed every time.
        String sql = "DELETE FROM `rptLocation` WHERE gpsTimeStamp < '" + clearBefore + "'  OR gpsTimeStamp IS NULL";
        db.execSQL(sql);

        // and mark the location table as touched

        cGlobal.setPref("DBTOUCHrptLocation", String.format(Locale.UK, "%d", System.currentTimeMillis()));

    }

    // escape strings for SQL
    public static String QS(String s) {
        // Null gives empty text with no quotes, so a caller building "WHERE x = " + QS(null) gets
        // nothing after the equals sign.
        if (s == null) {
            return "";
        } else {
            // sqlEscapeString wraps the value in single quotes and doubles any inner quote, so
            // it's becomes 'it''s'. Callers must not add their own quotes.
            return DatabaseUtils.sqlEscapeString(s);
        }
    }

    /**
     * Returns one string per row with the columns joined by tabs. A row (3, 'kg', NULL) gives
     * "3\tkg\tnull", because a null cell is appended as the text null.
     */
    public ArrayList<String> getStringArray(String sql) {
        ArrayList<String> stringArray = new ArrayList<String>();
        Cursor cursor = null;
        if (db == null) openDataBase();
        Log.v(TAG, "GetArray " + sql);

        try {
            // query database
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columns = cursor.getColumnCount();
                    do {
                        // concatenate any columns
                        StringBuffer sDest = new StringBuffer();
                        String sSeparator = "";
                        for (int i = 0; i < columns; i++) {
                            // The separator starts empty and becomes a tab after the first column,
                            // so there is no leading tab.
                            sDest.append(sSeparator + cursor.getString(i));
                            sSeparator = "\t";
                        }

                        stringArray.add(sDest.toString());

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            Log.v(TAG, "GetArray returns " + stringArray.size() + " lines");

        } catch (Exception e) {
            Log.e(TAG, "Error doing array query " + e.getMessage());
            if (cursor != null) {
                cursor.close();
            }
        }
        // No rows gives an empty list. After an exception, any rows read before the failure are
        // still returned.
        return stringArray;
    }



    /**
     * Reads only the first column of each row. A NULL cell is added as a null element, not as the
     * text null.
     */
    public ArrayList<String> getSimpleStringArray(String sql) {
        ArrayList<String> stringArray = new ArrayList<>();
        Cursor cursor = null;
        if (db == null) openDataBase();
        Log.v(TAG, "GetArray " + sql);

        try {
            // query database
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {
                        stringArray.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            Log.v(TAG, "GetArray returns " + stringArray.size() + " lines");

        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(TAG, "Error doing array query " + e.getMessage());

        }
        return stringArray;
    }

    /**
     * Find table names in an UPDATE/INSERT/REPLACE statement and record the time they were changed
     * in the DBTOUCH preferences
     */
    public void logDBUpdate(String sql) {
        // The check is case-sensitive and needs a trailing space, so "update tbl..." or a
        // statement with leading whitespace is not stamped. mlTableList must already be filled,
        // which openDataBase does.
        if (sql.startsWith("UPDATE ") || sql.startsWith("INSERT ") || sql.startsWith("REPLACE ")) {

            for (int i = 0; i < mlTableList.size(); i++) {
                String sTableName = mlTableList.get(i);
                // Plain substring matching, so an INSERT into tblVoucherGoods also stamps
                // tblVoucher and any other table whose name is contained in the SQL.
                if (sql.contains(sTableName)) {

                    // Each matched table reads the clock separately, so the stamps from one
                    // statement can differ by a millisecond or so.
                    Long nTouch = System.currentTimeMillis();

                    cGlobal.setPrefL("DBTOUCH" + sTableName, nTouch);

                    Log.d(TAG, "logDBUpdate: " + sTableName + " =" + nTouch.toString());
                }

            }
        }
    }

    /**
     * Use rawQuery as this returns a cursor
     */
    public Cursor query(String where)

    {
        if (db == null) openDataBase();
        // The stamp is written before the SQL runs, so a write that then fails is still recorded
        // as a change.
        logDBUpdate(where); // sets the last update value if it is an update

        Cursor dataset;

        Log.v(TAG, "Query " + where);
        // The caller owns the returned cursor and must close it.
        dataset = db.rawQuery(where, null);

        // cursor will be.closed by the caller

        return dataset;
    }

    /**
     * Useful for frequent reads where scanning the table list on every call is unwanted.
     */
    public Cursor queryQuick(String sql) {
        Cursor dataset;
        // Unlike query, this does not stamp DBTOUCH.
        if (db == null) openDataBase();
        dataset = db.rawQuery(sql, null);
        return dataset;
    }


    public ArrayList<String> listTables()
    /*
    return an array list of tables starting with tbl, rpt or tmp
     */
    {
        // The list is built once and cached. Tables created after the first call are not added, so
        // logDBUpdate never stamps them.
        if (mlTableList != null) return mlTableList;

        mlTableList = new ArrayList<>();
        String sql = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String sName = c.getString(0);
                // The prefix filter drops SQLite and Android system tables such as sqlite_sequence
                // and android_metadata.
                if (sName.startsWith("tbl") || sName.startsWith("rpt") || sName.startsWith("tmp")) {
                    mlTableList.add(sName);
                }
                c.moveToNext();
            }
        }
        c.close();
        return mlTableList;
    }


    public Integer getScalarInt(String sql) {
        Integer n = 0;
        try {
            String val = getScalar(sql);
            // An empty result ("") or a NULL cell (null) makes parseInt throw, and both give 0
            // with the error logged. "42" gives 42, while "3.5" also gives 0.
            n = Integer.parseInt(val);
        } catch (Exception e) {
            Log.e("PC_DB", "getScalarInt: ", e);
        }
        return n;
    }

    public Integer getScalarInt(String sql, int nDefault) {
        Integer n = nDefault;
        try {
            String val = getScalar(sql);
            // Unlike the one-argument form, an empty or null result quietly returns nDefault; only
            // non-numeric text is logged.
            if (val != null && val.length() > 0) {
                n = Integer.parseInt(val);
            }
        } catch (Exception e) {
            Log.e("PC_DB", "getScalarInt: ", e);
        }
        return n;
    }


    public String getScalar(String sql) {
        String sResult = "";
        if (db == null) openDataBase();
        Log.v(TAG, "GetScalar " + sql);
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.getColumnCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // Reads the first column of the first row only. No rows leaves "", while a
                        // NULL cell gives null, so callers see two different "no value" results.
                        sResult = cursor.getString(0);
                    }
                }
                cursor.close();

            }
            Log.v(TAG, "GetScalar returns '" + sResult + "'");
        } catch (Exception e) {
            Log.e(TAG, "Error doing scalar query " + e.getMessage());
        }

        return sResult;
    }

    public HashMap<String, String> getRecord(String sql) {
        if (db == null) openDataBase();
        HashMap<String, String> hmRecord = null;
        Log.v(TAG, "GetArray " + sql);

        try {
            hmRecord = new HashMap<>();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                // Only the first row is read. If two columns share a name, the later column's
                // value overwrites the earlier one in the map.
                if (cursor.moveToFirst()) {
                    int columns = cursor.getColumnCount();
                    for (int i = 0; i < columns; i++) {
                        // load the values into a hash array
                        hmRecord.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error doing record query " + e.getMessage());
            // An exception gives null, while no rows gives an empty map, so callers can tell a
            // failed query from a missing record.
            hmRecord = null;
        }
        return hmRecord;
    }

    public boolean startTransaction() {
        if (db == null) openDataBase();
        // start transaction
        db.beginTransaction();
        // Always returns true; beginTransaction throws instead of returning false if it cannot
        // start.
        return true;
    }

    /**
     * Uses db directly without opening it, so it must follow startTransaction or another call that
     * opened the database.
     */
    public void endTransaction() {
        // commit changes
        if (db.inTransaction()) {
            // Marking the transaction successful before ending it is what commits. Ending without
            // this step rolls the work back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void abandonTransaction() {
        // roll back changes
        if (db.inTransaction()) {
            // Ends without setTransactionSuccessful, so SQLite discards the changes made since
            // beginTransaction.
            db.endTransaction();
        }
    }

    public Boolean fieldExists(String tableName, String fieldName) {
        Boolean bRet = false;

        Cursor c = null;
        if (db == null) openDataBase();
        try {
            // The column list comes from the statement itself, so an empty table still reports its
            // columns. A missing table makes rawQuery throw, which returns false.
            c = db.rawQuery("SELECT * FROM `" + tableName + "` WHERE 1 LIMIT 1", null);
            if (c != null) {
                // Throws IllegalArgumentException when the column is absent; the catch turns that
                // into false.
                c.getColumnIndexOrThrow(fieldName);
                bRet = true;
            }
        } catch (Exception e) {
            Log.e("DBLOG", "fieldExists: ", e);
        } finally {
            if (c != null) {

                c.close();
            }
        }
        return bRet;
    }

    public static Date convertDate(String sDate) {
        Date dt;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        if (sDate == null) return null;
        // A string that fails to parse gives null, as a null string does. Parsing uses the
        // device's default time zone and gives local midnight. Text after the date is ignored.
        dt = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into the next unit instead of failing.
            dt = sdf.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    public static long convertDateToLong(String sDate) {
        Date dt;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        if (sDate == null) return 0;
        // Null and an unparseable string both give 0.
        dt = null;
        try {
            dt = sdf.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A real date converts to milliseconds at local midnight in the device's default zone. A
        // caller cannot tell the 0 returned for bad input from the epoch itself.
        return dt == null ? 0 : dt.getTime();
    }

    /**
     * execute some sql returning success of call - for running an sql statement - not a select
     */
    public boolean execute(String sql) {
        if (db == null) openDataBase();
        // The DBTOUCH stamp is written before the statement runs, so a write that fails is still
        // recorded as a change.
        logDBUpdate(sql); // log the touch
        boolean bRet = false;
        try {
            Log.d(TAG, " Execute sql:" + sql);
            db.execSQL(sql);
            bRet = true;
        } catch (SQLException e) {
            Log.e(TAG, " SQL Error running sql " + sql + " " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, " Error running sql " + sql + " " + e.getStackTrace());
        }
        // True only when execSQL returned without throwing; any error is logged and gives false,
        // not an exception.
        return bRet;
    }

}
