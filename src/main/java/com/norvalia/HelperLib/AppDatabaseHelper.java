/*
 * Keeps the app's local data in an SQLite database. It creates a fixed set of mostly TEXT-column
 * tables, drops and rebuilds all of them on any version change, and offers insert, update, delete
 * and query helpers that callers drive by table and column name. Every method reassigns the one
 * shared database field. Write helpers close that handle when they finish, while query helpers
 * leave it open and return a Cursor that the caller must close. Bulk inserts reuse one compiled
 * statement per row inside a transaction. tableExists guards searchMembers,
 * deleteMessagesOlderThan and clearTable, and first points the shared handle at a readable
 * database.
 */
package com.norvalia.HelperLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.norvalia.AppConfig;
import com.norvalia.model.GroupPatternModel;
import com.norvalia.model.MemberModel;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.StateModel;
import com.crash.reporting.CrashReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared by every method and replaced on each call, so it is not tied to one operation.
     * close() relies on it to release whatever handle was opened last.
     */
    private SQLiteDatabase database;
    /**
     * These names are public and not final. The CREATE statements below copy them once, when the
     * class initialises, so reassigning one later changes the drops and queries but not the tables
     * that onCreate builds.
     */
    public static String userInfoTable = "UserInfo";
    public static String childUserInfoTable = "ChildUserInfo";
    public static String groupListTable = "GroupListInfo";
    public static String themeInfoTable = "ThemeInfo";
    public static String patternListTable = "PatternListInfo";
    public static String operatorListTable = "OperatorList";
    public static String oldChatTable = "OldChat";
    public static String smsCenterTable = "SMSCenter";
    public static String paymentModeTable = "PaymentMode";
    public static String stCityTable = "ST_City";
    public static String proofDetailsTable = "ProofDetails";
    public static String privateCityTable = "Private_City";
    public static String asdBankTable = "ASDBank";
    public static String tsdBankTable = "TSDBank";
    public static String ekoBankTable = "EKOBank";
    public static String otpStatusTable = "OTPStatus";
    public static String stateInfoTable = "StateInfo";
    public static String ntdBankTable = "NTDBank";

    public AppDatabaseHelper(Context context) {
        // The name and version come from AppConfig. A changed version makes the framework call
        // onUpgrade, which wipes every table.
        super(context, AppConfig.getDatabaseName(), null, AppConfig.getDatabaseVersion());
    }

    /**
     * Balances, commissions and ids are stored as TEXT, so any comparison or ordering done in SQL
     * on them is textual, not numeric.
     */
    private static final String createUserInfoSql = "CREATE TABLE IF NOT EXISTS "+ userInfoTable +" (UserID TEXT,Password TEXT);";
    private static final String createChildUserInfoSql = "CREATE TABLE IF NOT EXISTS "+ childUserInfoTable +" (MemberId TEXT,MemberCode TEXT,MemberName TEXT,FirmName TEXT,MobileNumber TEXT,Commision TEXT,Balance TEXT,DMRBal TEXT);";
    private static final String createOperatorListSql = "CREATE TABLE IF NOT EXISTS "+ operatorListTable +" (ServiceID TEXT,ServiceName TEXT,SMSCode TEXT,ServiceType TEXT,OperatorID TEXT,ServiceMode TEXT,PLANS_LINK TEXT,UBServices Integer);";
    private static final String createGroupListSql = "CREATE TABLE IF NOT EXISTS "+ groupListTable +" (MobileNumber TEXT,GroupID TEXT,GroupName TEXT);";
    private static final String createPatternListSql = "CREATE TABLE IF NOT EXISTS "+ patternListTable +" (MobileNumber TEXT,PatternID TEXT,PatternName TEXT);";
    private static final String createOldChatSql = "CREATE TABLE IF NOT EXISTS "+ oldChatTable +" (MobileNumber TEXT,UserType TEXT,Message TEXT,MsgTime DATETIME);";
    private static final String createThemeInfoSql = "CREATE TABLE IF NOT EXISTS "+ themeInfoTable  +" (Themename TEXT);";
    private static final String createStateInfoSql = "CREATE TABLE IF NOT EXISTS "+ stateInfoTable  +" (MemberId TEXT,STATE_NAME TEXT);";
    private static final String createPaymentModeSql = "CREATE TABLE IF NOT EXISTS "+ paymentModeTable +" (ID Integer,PaymentMode TEXT   );";
    /**
     * An Integer primary key column aliases the SQLite rowid, so inserting a CityID that already
     * exists fails instead of adding a duplicate.
     */
    private static final String createStCitySql = "CREATE TABLE IF NOT EXISTS "+ stCityTable +" (CityID Integer primary key,CityName TEXT,isFavourite Integer );";
    private static final String createPrivateCitySql = "CREATE TABLE IF NOT EXISTS "+ privateCityTable +" (CityID Integer primary key,CityName TEXT,isFavourite Integer );";
    private static final String createProofDetailsSql = "CREATE TABLE IF NOT EXISTS "+ proofDetailsTable +" (ID Integer primary key,ProofName TEXT );";
    private static final String createSmsCenterSql = "CREATE TABLE IF NOT EXISTS "+ smsCenterTable + "(CellNo TEXT);";
    private static final String createAsdBankSql = "CREATE TABLE IF NOT EXISTS "+ asdBankTable + " (BankID TEXT,BankName TEXT,IFSCStatus TEXT);";
    private static final String createTsdBankSql = "CREATE TABLE IF NOT EXISTS "+ tsdBankTable + " (BankID TEXT,BankName TEXT,IFSCStatus TEXT);";
    private static final String createEkoBankSql = "CREATE TABLE IF NOT EXISTS "+ ekoBankTable + " (BankID TEXT,BankName TEXT,BankCode TEXT,IFSCStatus Integer,Channels Integer,Verifications Integer);";
    private static final String createOtpStatusSql = "CREATE TABLE IF NOT EXISTS "+ otpStatusTable + " (MobileNumber TEXT,OtpStatus TEXT);";
    private static final String createNtdBankSql = "CREATE TABLE IF NOT EXISTS "+ ntdBankTable + " (BankID TEXT,BankName TEXT,IFSCStatus TEXT,ACC_VER Integer);";


    @Override
    public void onCreate(SQLiteDatabase db) {
        // All eighteen statements use IF NOT EXISTS, so onUpgrade can call this method again
        // without failing on a table that survived.
        db.execSQL(createUserInfoSql);
        db.execSQL(createChildUserInfoSql);
        db.execSQL(createOperatorListSql);
        db.execSQL(createGroupListSql);
        db.execSQL(createPatternListSql);
        db.execSQL(createOldChatSql);
        db.execSQL(createThemeInfoSql);
        db.execSQL(createPaymentModeSql);
        db.execSQL(createStCitySql);
        db.execSQL(createPrivateCitySql);
        db.execSQL(createProofDetailsSql);
        db.execSQL(createSmsCenterSql);
        db.execSQL(createEkoBankSql);
        db.execSQL(createOtpStatusSql);
        db.execSQL(createAsdBankSql);
        db.execSQL(createTsdBankSql);
        db.execSQL(createStateInfoSql);
        db.execSQL(createNtdBankSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The branch rebuilds the schema empty. Stored login rows, cached lists and chat
            // history are all lost, not migrated.
            if(newVersion != oldVersion)
            { //on upgrade all existing tables are dropped and re-created.
                db.execSQL("DROP TABLE IF EXISTS "+ childUserInfoTable);
                db.execSQL("DROP TABLE IF EXISTS "+ groupListTable);
                db.execSQL("DROP TABLE IF EXISTS "+ themeInfoTable);
                db.execSQL("DROP TABLE IF EXISTS "+ patternListTable);
                db.execSQL("DROP TABLE IF EXISTS "+ operatorListTable);
                db.execSQL("DROP TABLE IF EXISTS "+ oldChatTable);
                db.execSQL("DROP TABLE IF EXISTS "+ smsCenterTable);
                db.execSQL("DROP TABLE IF EXISTS "+ userInfoTable);
                db.execSQL("DROP TABLE IF EXISTS "+ paymentModeTable);
                db.execSQL("DROP TABLE IF EXISTS "+ stCityTable);
                db.execSQL("DROP TABLE IF EXISTS "+ proofDetailsTable);
                db.execSQL("DROP TABLE IF EXISTS "+ privateCityTable);
                db.execSQL("DROP TABLE IF EXISTS "+ otpStatusTable);
                db.execSQL("DROP TABLE IF EXISTS "+ ekoBankTable);
                db.execSQL("DROP TABLE IF EXISTS "+ asdBankTable);
                db.execSQL("DROP TABLE IF EXISTS "+ tsdBankTable);
                db.execSQL("DROP TABLE IF EXISTS "+ stateInfoTable);
                db.execSQL("DROP TABLE IF EXISTS "+ ntdBankTable);
                // Runs after every drop, so each table is recreated from the current CREATE
                // strings.
                onCreate(db);
            }
    }

    public void insertUserInfo(String strUserID, String strPassword)
    {
        // Appends a row with no uniqueness check, so calling this twice leaves two credential
        // rows.
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("UserID", strUserID);
        values.put("Password", strPassword);

        database.insert(userInfoTable, null, values);
        database.close();
    }
    /**
     * Writes every member as one row in the given table, which must have the eight ChildUserInfo
     * columns.
     */
    public void insertMembers(String strTableName, ArrayList<MemberModel> members) {

        database = getWritableDatabase();

        String sql = "INSERT INTO " + strTableName + " ( MemberId,MemberCode,MemberName,FirmName,MobileNumber,Commision,Balance,DMRBal ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?)";

        try {
            // The transaction opens inside the try. Any exception, including bindString rejecting
            // a null field, skips setTransactionSuccessful, so endTransaction rolls back the whole
            // batch and the caller gets no sign of it.
            database.beginTransactionNonExclusive();
            SQLiteStatement stmt = database.compileStatement(sql);

            for (int i = 0; i < members.size(); i++) {
                stmt.bindString(1, members.get(i).getMemberId());
                stmt.bindString(2, members.get(i).getMemberCode());
                stmt.bindString(3, members.get(i).getMemberName());
                stmt.bindString(4, members.get(i).getFirmName());
                stmt.bindString(5, members.get(i).getMobileNumber());
                stmt.bindString(6, members.get(i).getCommission());
                stmt.bindString(7, members.get(i).getBalance());
                stmt.bindString(8, members.get(i).getDmrBalance());
                stmt.execute();
                // Clearing the bindings lets the same compiled statement serve the next member
                // without carrying over old values.
                stmt.clearBindings();
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public void insertGroupList(String strTableName, String mobileNumber, ArrayList<GroupPatternModel> groups)
    {
        database = getWritableDatabase();

        String sql = "INSERT INTO " + strTableName + " ( MobileNumber,GroupID,GroupName) VALUES ( ?, ?, ?)";

        // The rows commit as one batch. Unlike insertMembers, an exception here reaches the
        // caller, after the batch is rolled back and the database closed.
        database.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = database.compileStatement(sql);

            for (int i = 0; i < groups.size(); i++) {
                // The same mobileNumber is bound to every row, tying the whole group list to one
                // owner.
                stmt.bindString(1, mobileNumber);
                stmt.bindString(2, groups.get(i).getGroupId());
                stmt.bindString(3, groups.get(i).getGroupName());
                stmt.execute();
                stmt.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public void insertPatternList(String strTableName, String mobileNumber, ArrayList<GroupPatternModel> pattern)
    {
        database = getWritableDatabase();

        String sql = "INSERT INTO " + strTableName + " ( MobileNumber,PatternID,PatternName) VALUES ( ?, ?, ?)";

        // The rows commit as one batch, and an exception here reaches the caller, after the batch
        // is rolled back and the database closed.
        database.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = database.compileStatement(sql);

            for (int i = 0; i < pattern.size(); i++) {
                // As in insertGroupList, every pattern row is stamped with the single mobileNumber
                // passed in.
                stmt.bindString(1, mobileNumber);
                stmt.bindString(2, pattern.get(i).getPatternId());
                stmt.bindString(3, pattern.get(i).getPatternName());
                stmt.execute();
                stmt.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public void insertTheme(String strThemeName)
    {
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Themename", strThemeName);

        database.insert(themeInfoTable, null, values);
        database.close();
    }
    /**
     * Inserts a row with just one column set. The table's other columns are left null.
     */
    public void insertKeyValue(String strTableName, String strKey ,String strValue)
    {
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(strKey, strValue);

        database.insert(strTableName, null, values);
        database.close();
    }
    public void updateTheme(String strTheme)
    {
        try {
            database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Themename", strTheme);
            // The empty where clause adds no condition, so every row in the theme table takes the
            // new name. This assumes insertTheme has already created that row.
            database.update(AppDatabaseHelper.themeInfoTable, values, "", null);
            database.close();
        } catch (Exception e) {
            database.close();
            e.printStackTrace();
        }
    }
    public void updateColumnWhere(String strTableName,String strColumnWhere,String strWhereEquals, String strColumnWhat, String strValue)
    {
        try {
            database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(strColumnWhat, strValue);
            // An empty strColumnWhere updates the column in every row. Otherwise only rows whose
            // strColumnWhere equals strWhereEquals change, and a null strWhereEquals is matched as
            // the text "null".
            if(!strColumnWhere.isEmpty())
            {
                database.update(strTableName, values, strColumnWhere + " = ?", new String[]{String.valueOf(strWhereEquals)});
            }
            else
                database.update(strTableName, values, null, null);
             database.close();
        } catch (Exception e) {
            // Closes the shared handle even on failure, then logs the exception both to the
            // console and to the crash reporter.
            database.close();
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }
    /**
     * Bulk insert with the same rollback-and-swallow behaviour as insertMembers. A null in any
     * String field aborts the entire batch.
     */
    public void insertServices(String strTableName, ArrayList<OperatorModel> services)
    {
        database = getWritableDatabase();

        String sql = "INSERT INTO " + strTableName + " ( ServiceID,ServiceName,SMSCode,ServiceType,OperatorID,ServiceMode,PLANS_LINK,UBServices) VALUES ( ?, ?, ?, ?, ?, ?,?,?)";

        try {
            database.beginTransactionNonExclusive();
            SQLiteStatement stmt = database.compileStatement(sql);

            for (int i = 0; i < services.size(); i++) {
                stmt.bindString(1, services.get(i).getServiceId());
                stmt.bindString(2, services.get(i).getServiceName());
                stmt.bindString(3, services.get(i).getSmsCode());
                stmt.bindString(4, services.get(i).getServiceType());
                stmt.bindString(5, services.get(i).getOperatorId());
                stmt.bindString(6, services.get(i).getServiceMode());
                stmt.bindString(7, services.get(i).getPlansLink());
                // UBServices is bound as text, for example 1 becomes "1". SQLite's integer
                // affinity on that column stores it back as the integer 1.
                stmt.bindString(8, "" + services.get(i).getUbServices());
                stmt.execute();
                stmt.clearBindings();
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    public void insertOtpStatus(String strTableName, String mobileNumber, String otpStatus)
    {
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("MobileNumber", mobileNumber);
        values.put("OtpStatus", otpStatus);

        database.insert(strTableName, null, values);
        database.close();
    }
    /**
     * MsgTime is stored exactly as passed. deleteMessagesOlderThan compares it as text against
     * "yyyy-MM-dd HH:mm:ss", so callers must use that format for deletes to work.
     */
    public void insertChatMessage(String strTableName, String mobileNumber, String usertype, String message, String date)
    {
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("MobileNumber", mobileNumber);
        values.put("UserType", usertype);
        values.put("Message", message);
        values.put("MsgTime", date);
        database.insert(strTableName, null, values);
        database.close();
    }
    /**
     * Each call adds a row, so calling it again with the same id duplicates that entry.
     */
    public void insertPaymentMode(String strTableName, int id, String text)
    {
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("PaymentMode", text);
        database.insert(strTableName, null, values);
        database.close();
    }
    public void insertStateList(String strTableName, ArrayList<StateModel> states)
    {
        database = getWritableDatabase();

        String sql = "INSERT INTO " + strTableName + " ( MemberId,STATE_NAME ) VALUES ( ?, ?)";

        try {
            database.beginTransactionNonExclusive();
            SQLiteStatement stmt = database.compileStatement(sql);

            for (int i = 0; i < states.size(); i++) {
                // The member id is turned into a string by concatenation, so a null getMemberId()
                // becomes the text "null" instead of aborting the batch.
                stmt.bindString(1, "" + states.get(i).getMemberId());
                stmt.bindString(2, states.get(i).getStateName());
                stmt.execute();
                stmt.clearBindings();
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    /**
     * Returns null when the table is missing. Otherwise it returns an open cursor of FirmName,
     * MemberCode, MobileNumber and Balance rows whose chosen column starts with the query.
     */
    public Cursor searchMembers(String query, String tableName) {
        if (tableExists(tableName)) {
            database = getReadableDatabase();
            // The query must have at least three characters. For example, "98765" gives "987",
            // which is all digits, so MobileNumber is searched. "AB1" or "A12" match one or two
            // letters followed by digits, so MemberCode is searched. "Ram" matches neither, so
            // FirmName is searched.
            String prefix = query.substring( 0, 3 );
            // search column is chosen from the first three characters of the query
            if (prefix.matches("[0-9]{3}"))
                return database.rawQuery(
                        "select FirmName,MemberCode,MobileNumber,Balance from " + tableName + " where MobileNumber" + " like ?", new String[]{query + "%"});
            else if(prefix.matches("^[a-zA-Z]{1,2}[0-9]{1,5}"))
                return database.rawQuery(
                        "select FirmName,MemberCode,MobileNumber,Balance from " + tableName + " where MemberCode" + " like ?", new String[]{query + "%"});// if nothing is found, return an empty cursor
            else
                return database.rawQuery(
                        "select FirmName,MemberCode,MobileNumber,Balance from " + tableName + " where FirmName" + " like ?", new String[]{query + "%"});
        }
        return null;
    }
    /**
     * Deletes every row whose MsgTime sorts before a cutoff and does nothing if the table is
     * absent.
     */
    public void deleteMessagesOlderThan(String tableName, int hours){
        if(tableExists(tableName))
        {
            database = getWritableDatabase();
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The cutoff is now plus hours, so a caller wanting messages older than two days
            // passes -48. A positive value puts the cutoff in the future and removes nearly
            // everything.
            calendar.add(Calendar.HOUR_OF_DAY, hours);

            // The comparison is a string comparison. It only matches time order because this
            // zero-padded, most-significant-first format sorts the same way as the times.
            database.execSQL("DELETE from " + tableName + " WHERE MsgTime < '" + sdf.format(calendar.getTime()) + "'");
            database.close();
        }
    }

    /**
     * Leaves the shared field holding a readable handle, which callers then replace with their
     * own.
     */
    public boolean tableExists(String tableName)
    {
        if(database == null || !database.isOpen())
        {
            database = getReadableDatabase();
        }

        // If the current handle can be written to, it is closed and reopened through
        // getReadableDatabase before the lookup.
        if(!database.isReadOnly())
        {
            database.close();
            database = getReadableDatabase();
        }

        // sqlite_master lists every table. A row with this tbl_name means the table exists, and
        // the cursor is closed on both paths.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
    /**
     * Closes the last handle stored in the shared field before the helper releases its own.
     */
    @Override
    public synchronized void close() {

        if(database != null)
            database.close();
        super.close();
    }
    public void clearTable(String tableName){
        if(tableExists(tableName))
        {
            database = getWritableDatabase();
            // Removes all rows but keeps the table and its schema.
            database.execSQL("DELETE FROM  "+ tableName);
            database.close();
        }
    }

    public void updateMobileNumber(String tableName, String mobileNumber, String oldMobile)
    {
        try {
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("MobileNumber", mobileNumber);

            // Every row holding oldMobile is changed, so an owner's group, pattern, chat and OTP
            // rows in that table move together. With no match, nothing changes.
            database.update(tableName, values, "MobileNumber = ?", new String[]{String.valueOf(oldMobile)});
            database.close();
        } catch (Exception e) {
            database.close();
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * Returns null if the table or column does not exist, which raises SQLiteException. Otherwise
     * the caller gets an open cursor and must close it.
     */
    public Cursor queryWhereEquals(String tableName, String colWhere, String valWhat) {
        try{
            database = getReadableDatabase();
            // Only the value is bound. The table and column names are concatenated, so they must
            // be valid identifiers.
            return database.rawQuery("select * from " + tableName + " where " + colWhere + " = ?", new String[]{String.valueOf(valWhat)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * serviceStringArray is pasted into the IN list as is. It must already be comma-separated SQL
     * literals, for example "'1','2'".
     */
    public Cursor queryServiceTypes(String tableName, String serviceStringArray) {
        database = getReadableDatabase();
        return database.rawQuery("select * from " + tableName + " where ServiceType IN (" + serviceStringArray +")", null);
    }

    public Cursor queryByServiceTypeAndMode(String tableName, String serviceType, int serviceMode) {
        database = getReadableDatabase();
        // serviceMode is bound as text, for example 2 becomes "2", which matches the TEXT values
        // stored in ServiceMode.
        return database.rawQuery("select * from " + tableName + " where ServiceType = ? and ServiceMode = ?", new String[]{String.valueOf(serviceType), String.valueOf(serviceMode)});
    }

    /**
     * Returns every row of the table, or null if the table does not exist. The caller owns and
     * must close the cursor.
     */
    public Cursor queryTable(String tableName) {
        try{
            database = getReadableDatabase();
            return database.rawQuery("select * from " + tableName, null);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
