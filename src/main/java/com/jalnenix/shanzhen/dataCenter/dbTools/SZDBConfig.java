/*
 * Builds, once, the xUtils DbManager.DaoConfig that describes the database ShanZhen.db at version
 * 1 in a fixed app data directory. It hands the config out through getInstance, which returns null
 * until initDaoConfig has run. Each time a database is opened with this config, write-ahead
 * logging is switched on.
 */
package com.jalnenix.shanzhen.dataCenter.dbTools;

import java.io.File;

import org.xutils.DbManager;

public class SZDBConfig {
    private static DbManager.DaoConfig s_daoConfig = null;
    private final static String DATABASE_NAME = "ShanZhen.db";
    private final static  String DATABASE_PATH = "/data/data/com.jalnenix.shanzhen";
    private  final static  int DATABASE_VERSION = 1;

    public static void initDaoConfig(){
        if(s_daoConfig == null){
            s_daoConfig = new DbManager.DaoConfig()
                    .setDbName(DATABASE_NAME)
                    .setDbDir(new File(DATABASE_PATH))
                    .setDbVersion(DATABASE_VERSION)
                    .setDbOpenListener(new DbManager.DbOpenListener() {
                        @Override
                        public void onDbOpened(DbManager db) {
                            // 开启WAL
                            db.getDatabase().enableWriteAheadLogging();
                        }
                    })
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        // Raising DATABASE_VERSION calls this handler, which makes no schema
                        // change.
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                        }
                    });
        }
    }

    public static DbManager.DaoConfig getInstance(){
        return s_daoConfig;
    }

}
