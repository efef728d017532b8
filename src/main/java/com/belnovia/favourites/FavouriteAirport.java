/*
 * Realm-persisted favourite airport record with an integer primary key, a display name and an
 * airport code. The public getters and setters delegate to the realmGet$ and realmSet$ accessors,
 * which here simply read and write the fields; a Realm proxy subclass overrides those accessors to
 * go through the database instead.
 */
package com.belnovia.favourites;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belnovia_favourites_FavouriteAirportRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class FavouriteAirport extends RealmObject
        implements com_belnovia_favourites_FavouriteAirportRealmProxyInterface {

    /**
     * Primary key, so no two stored airports can share an id.
     */
    @PrimaryKey
    private int id;
    private String airportName;
    private String code;

    /**
     * Only a Realm proxy instance gets its object context injected; a plain new FavouriteAirport
     * stays an unmanaged in-memory object.
     */
    public FavouriteAirport() {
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

    public String getAirportName() {
        return realmGet$airportName();
    }

    public void setAirportName(String airportName) {
        realmSet$airportName(airportName);
    }

    /**
     * Returns the code field; the matching setter is setCode.
     */
    public String getAirportCode() {
        return realmGet$code();
    }

    public void setCode(String code) {
        realmSet$code(code);
    }

    @Override
    public String realmGet$airportName() {
        return airportName;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$airportName(String airportName) {
        this.airportName = airportName;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }
}
