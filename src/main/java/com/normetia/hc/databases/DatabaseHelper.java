package com.normetia.hc.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.normetia.hc.model.CustomizeVo;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.model.McuDataVo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{

    private Map<String, Dao> daoCache = new HashMap<String, Dao>();
    private Dao<UserVo, String> userDao = null;
    private Dao<CustomizeVo,String> customizeDao = null;
    private Dao<FavoriteVo,String> favoriteDao = null;
    private Dao<McuDataVo,String> recordDao = null;
    private SQLiteDatabase writableDb = null;

    /**
     * The constructor
     *
     * @param context Context for the database
     */
    public DatabaseHelper(Context context)
    {
        // Opens the database file at schema version 1; raising this number runs onUpgrade, which
        // drops and recreates every table, so all stored rows are lost.
        super(context, "massager.db", null, 1);
        // Opening the database here runs onCreate or onUpgrade at once, which stores the writable
        // handle those callbacks receive.
        getWritableDatabase();

    }

    /**
     * Drops all the tables from the database
     *
     * @param cs a connection to the database
     */
    private void dropAllTables(ConnectionSource cs){
        // Any SQLException is logged and swallowed, so the tables after the failing one are not
        // dropped and the caller is not told.
        try
        {
            TableUtils.dropTable(cs, UserVo.class, true);
            TableUtils.dropTable(cs, FavoriteVo.class, true);
            TableUtils.dropTable(cs, CustomizeVo.class,true);
            TableUtils.dropTable(cs, McuDataVo.class,true);
        }
        catch (SQLException e)
        {
            Log.e("dropAllTables", "Unable to create databases", e);
            e.printStackTrace();
        }
    }

    /**
     * Creates all the tables in the database
     *
     * @param cs a connection to the database
     */
    private void createAllTables(ConnectionSource cs){
        // A failure is only logged; tables after the failing one are not created, and later DAO
        // use on them will fail.
        try
        {
            TableUtils.createTable(cs, UserVo.class);
            TableUtils.createTable(cs, FavoriteVo.class);
            TableUtils.createTable(cs, CustomizeVo.class);
            TableUtils.createTable(cs, McuDataVo.class);
        }
        catch (SQLException e)
        {
            Log.e("createAllTables", "Unable to create databases", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our UserVo class. It will create it or just
     * give the cached value.
     *
     * @return Database access object for {UserVo} table
     */
    public synchronized Dao<UserVo, String> getUserDao()
    {
        try
        {


            // The typed field is filled on first use and also stored in daoCache, so
            // getDao(UserVo.class) returns this same instance.
            if (userDao == null)
            {
                userDao = getDao(UserVo.class);
                daoCache.put(UserVo.class.getSimpleName(), userDao);
            }
            return userDao;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when getDao throws; callers must handle a null DAO.
        return null;
    }

    /**
     * Returns the Database Access Object (DAO) for our CustomizeVo class. It will create it or just
     * give the cached value.
     */
    public synchronized Dao<CustomizeVo,String> getCustomizeDao(){
        try{
            if(customizeDao == null){
                customizeDao = getDao(CustomizeVo.class);
                daoCache.put(CustomizeVo.class.getSimpleName(),customizeDao);
            }
            return  customizeDao;
        }catch (Exception e){
            e.printStackTrace();
        }

        return  null;
    }

    /**
     * Returns the Database Access Object (DAO) for our FavoriteVo class. It will create it or just
     * give the cached value.
     */
    public synchronized Dao<FavoriteVo,String> getFavoriteDao(){
        try{
            if(favoriteDao == null){
                favoriteDao = getDao(FavoriteVo.class);
                daoCache.put(FavoriteVo.class.getSimpleName(),favoriteDao);
            }
            return favoriteDao;
        }catch (Exception e){
            e.printStackTrace();
        }

        return  null;
    }

    /**
     * Closes the helper.
     */
    @Override
    public synchronized void close()
    {
        super.close();
        // The cache, the typed DAOs and the stored handle are cleared, so a later request opens the
        // database again.
        daoCache.clear();
        userDao = null;
        customizeDao = null;
        favoriteDao = null;
        recordDao = null;
        writableDb = null;
    }

    /**
     * Returns the Database Access Object (DAO) for our McuDataVo class. It will create it or just
     * give the cached value.
     */
    public synchronized Dao<McuDataVo,String> getRecordDao(){
        try{
            if(recordDao == null){
                recordDao = getDao(McuDataVo.class);
                daoCache.put(McuDataVo.class.getSimpleName(),recordDao);
            }
            return recordDao;
        }catch (Exception e){
            e.printStackTrace();
        }

        return  null;
    }


    /**
     * Synchronized so two threads cannot both miss the cache and build separate DAOs for one
     * class. Keys are simple class names, so two model classes with the same simple name in
     * different packages would share one entry.
     */
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException
    {
        Dao dao;
        String className = clazz.getSimpleName();

        if (daoCache.containsKey(className))
        {
            dao = daoCache.get(className);
            return dao;
        }

        dao = super.getDao(clazz);
        daoCache.put(className, dao);
        return dao;
    }
    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        // Once onCreate or onUpgrade has stored a writable handle, reads and writes both go
        // through that one handle.
        if (writableDb != null)
        {
            return writableDb;
        }
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        if (writableDb != null)
        {
            return writableDb;
        }
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
    {
        // Only a writable handle is kept, because getReadableDatabase and getWritableDatabase both
        // return it.
        if (!db.isReadOnly())
        {
            writableDb = db;
        }

        createAllTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        if (!db.isReadOnly())
        {
            writableDb = db;
        }

        // Upgrading discards all data: every table is dropped and rebuilt empty, whatever the old
        // and new versions are.
        dropAllTables(connectionSource);
        createAllTables(connectionSource);
    }
}
