package com.belnovia.analytics;

/**
 * The airline and airports a hit is about, sent as custom dimensions. Any of them may be null.
 */
public class HitInfo {
    private String airlineCode;
    private String departureAirportCode;
    private String arrivalAirportCode;

    public HitInfo() {
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getDepartureAirportCode() {
        return departureAirportCode;
    }

    public void setDepartureAirportCode(String departureAirportCode) {
        this.departureAirportCode = departureAirportCode;
    }

    public String getArrivalAirportCode() {
        return arrivalAirportCode;
    }

    public void setArrivalAirportCode(String arrivalAirportCode) {
        this.arrivalAirportCode = arrivalAirportCode;
    }

    /**
     * For the debug log, for example "[airline=AA dep=BOS arr=ORD]".
     */
    @Override
    public String toString() {
        return "[airline=" + airlineCode + " dep=" + departureAirportCode + " arr=" + arrivalAirportCode + "]";
    }
}
