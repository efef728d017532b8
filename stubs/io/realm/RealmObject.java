// Stand-in for Realm (io.realm:realm-android-library): the base class of stored model classes.
package io.realm;

public abstract class RealmObject {
}
