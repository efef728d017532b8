package com.belnovia.common;

import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;

/**
 * Orders flights by their UTC departure strings parsed with Flight.DATECOMPAREFORMAT. A null
 * value sorts after any other; if either value fails to parse, the pair compares as equal.
 */
public class DepartureComparator implements Comparator<UtilFlight> {
    @Override
    public int compare(UtilFlight f0, UtilFlight f1) {
        int ret = 0;
        String d0 = f0.mDepartCompareUtc;
        String d1 = f1.mDepartCompareUtc;
        if(d0!=null && d1!=null) {
            try {
                DateFormat df = Flight.DATECOMPAREFORMAT;
                ret = df.parse(d0).compareTo(df.parse(d1));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (d0 != null) {
            ret = -1;
        } else if (d1 != null) {
            ret = 1;
        }
        return ret;
    }
}
