// Stand-in for Realm (io.realm:realm-android-library): the field-accessor interface that Realm's
// annotation processor generates for com.belnovia.favourites.FavouriteAirport.
package io.realm;

public interface com_belnovia_favourites_FavouriteAirportRealmProxyInterface {
    public int realmGet$id();

    public void realmSet$id(int value);

    public String realmGet$airportName();

    public void realmSet$airportName(String value);

    public String realmGet$code();

    public void realmSet$code(String value);
}
