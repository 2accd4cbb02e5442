/*
 * Stand-in for io.realm.RealmConfiguration (io.realm:realm-android-library): names the file, under
 * the files folder of the context given to Realm.init, that the stand-in Realm keeps its records in.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder() {
            directory = Realm.applicationContext().getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name));
        }
    }
}
