// Stand-in for Realm (io.realm:realm-android-library): the field-accessor interface that Realm's
// annotation processor generates for com.belnovia.favourites.FavouriteRoute.
package io.realm;

public interface com_belnovia_favourites_FavouriteRouteRealmProxyInterface {
    public int realmGet$id();

    public void realmSet$id(int value);

    public String realmGet$fromAirport();

    public void realmSet$fromAirport(String value);

    public String realmGet$fromCity();

    public void realmSet$fromCity(String value);

    public String realmGet$toAirport();

    public void realmSet$toAirport(String value);

    public String realmGet$toCity();

    public void realmSet$toCity(String value);
}
