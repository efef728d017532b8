/*
 * Realm-persisted favourite route with an integer primary key plus departure and arrival airport
 * and city strings. The public getters and setters delegate to the realmGet$ and realmSet$
 * accessors, which here read and write the fields directly; a Realm proxy subclass overrides those
 * accessors so a managed object reads and writes the database. Instances built by
 * FavouriteDialogUtils start unmanaged, get their four strings from the chosen suggestions, and
 * are then handed to RealmController to be stored.
 */
package com.belnovia.favourites;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_belnovia_favourites_FavouriteRouteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class FavouriteRoute extends RealmObject implements com_belnovia_favourites_FavouriteRouteRealmProxyInterface {

    /**
     * Primary key, so each stored route needs a distinct id.
     */
    @PrimaryKey
    private int id;
    /**
     * All four strings stay null until the matching suggestion is picked; the Save check in
     * FavouriteDialogUtils tests for that null.
     */
    private String fromAirport;
    /**
     * City text taken from the part of a suggestion after the dash, cut at the first comma.
     */
    private String fromCity;
    private String toAirport;
    private String toCity;

    /**
     * Only a Realm proxy gets its object context injected; a plain new FavouriteRoute remains an
     * unmanaged object.
     */
    public FavouriteRoute() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public String getFromAirport() {
        return realmGet$fromAirport();
    }

    public void setFromAirport(String fromAirport) {
        realmSet$fromAirport(fromAirport);
    }

    public String getFromCity() {
        return realmGet$fromCity();
    }

    public void setFromCity(String fromCity) {
        realmSet$fromCity(fromCity);
    }

    public String getToAirport() {
        return realmGet$toAirport();
    }

    public void setToAirport(String toAirport) {
        realmSet$toAirport(toAirport);
    }

    public String getToCity() {
        return realmGet$toCity();
    }

    public void setToCity(String toCity) {
        realmSet$toCity(toCity);
    }

    @Override
    public String realmGet$fromAirport() {
        return fromAirport;
    }

    @Override
    public String realmGet$fromCity() {
        return fromCity;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$toAirport() {
        return toAirport;
    }

    @Override
    public String realmGet$toCity() {
        return toCity;
    }

    @Override
    public void realmSet$fromAirport(String fromAirport) {
        this.fromAirport = fromAirport;
    }

    @Override
    public void realmSet$fromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$toAirport(String toAirport) {
        this.toAirport = toAirport;
    }

    @Override
    public void realmSet$toCity(String toCity) {
        this.toCity = toCity;
    }
}
