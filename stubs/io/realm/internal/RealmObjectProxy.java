// Stand-in for Realm (io.realm:realm-android-library): the interface of the proxy subclasses that
// Realm's annotation processor generates. The stand-in store generates none: it keeps plain
// instances of the model classes.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
