/*
 * Stand-in for xUtils3's DbManager (org.xutils), which no registry serves.
 * A small replacement written from this app's calls, not the library's code: DaoConfig only holds
 * the database settings; nothing in the app opens a database through it.
 */
package org.xutils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public interface DbManager {

    SQLiteDatabase getDatabase();

    interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    interface DbUpgradeListener {
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    class DaoConfig {
        private String dbName;
        private File dbDir;
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbDir(File dbDir) {
            this.dbDir = dbDir;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener listener) {
            this.dbOpenListener = listener;
            return this;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener listener) {
            this.dbUpgradeListener = listener;
            return this;
        }
    }
}
