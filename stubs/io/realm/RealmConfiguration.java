// Stand-in for Realm (io.realm:realm-android-library): names the store. The stand-in keeps each
// store in a file of that name in the app's files directory.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    public static class Builder {
        private String mName = "default.realm";
        private boolean mDeleteRealmIfMigrationNeeded;

        public Builder() {
        }

        public Builder name(String filename) {
            mName = filename;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            mDeleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.directory(), mName), mDeleteRealmIfMigrationNeeded);
        }
    }

    final File file;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(File file, boolean deleteRealmIfMigrationNeeded) {
        this.file = file;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }
}
