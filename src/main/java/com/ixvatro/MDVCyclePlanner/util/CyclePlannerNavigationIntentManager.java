/*
 * Turns an Odv into a single semicolon-separated string for navigation intent URIs and parses such
 * strings back into an Odv, overriding the encoding used by NavigationIntentManager. Fields always
 * sit in a fixed order: name, place name, type, ID, X, Y, map name and stateless ID. Name, place
 * name and stateless ID are UTF-8 URL-encoded, so a ';' inside them becomes "%3B" and cannot split
 * a field. Google navigation parameters are never handled here.
 */
package com.ixvatro.MDVCyclePlanner.util;

import android.net.Uri;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.NavigationIntentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class CyclePlannerNavigationIntentManager extends NavigationIntentManager {
    @Override
    protected String getURIForOdv(Odv odv) {
        // Builds eight fields separated by semicolons, e.g. name "Main St", place "Town", type
        // "stop", ID "42", no coordinates, map "m" and no stateless ID give
        // "Main+St;Town;stop;42;;;m;".
        StringBuffer value = new StringBuffer();

        String odvName = null;
        String placeName = null;

        // UTF-8 is a charset every Java platform must support, so these catch branches just keep
        // the raw text.
        try {
            odvName = URLEncoder.encode(odv.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            odvName = odv.getName();
        }
        try {
            placeName = URLEncoder.encode(odv.getPlaceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            placeName = odv.getPlaceName();
        }

        value.append(odvName);
        value.append(';');
        value.append(placeName);
        value.append(';');

        value.append(odv.getType());
        value.append(';');
        value.append(odv.getID());
        value.append(';');

        // -1.0 marks a missing coordinate
        if(odv.getCoordX() != -1.0)
            value.append(odv.getCoordX());
        // The separator is written even when the coordinate is skipped, so an empty field keeps
        // later positions fixed; the parser reads an empty field 4 or 5 as "not set".
        value.append(';');
        if(odv.getCoordY() != -1.0)
            value.append(odv.getCoordY());
        value.append(';');

        value.append(odv.getMapName());
        value.append(';');

        // The stateless ID is the last field, so when it is null the string simply ends with the
        // map name's ';'.
        if(odv.getStatelessID() != null) {
            try {
                value.append(URLEncoder.encode(odv.getStatelessID(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                value.append(odv.getStatelessID());
            }
        }

        return value.toString();
    }

    @Override
    protected Odv parseOdvFromURIValue(String value) {
        // String.split drops trailing empty strings, so a missing stateless ID or an empty map
        // name just yields fewer parts and those setters are not called.
        String[] odvParts = value.split(";");
        Odv odv = new Odv();
        for(int i=0; i<odvParts.length; i++) {

            String currpart = odvParts[i];
            if(i==0) {
                try {
                    odv.setName(URLDecoder.decode(currpart, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    odv.setName(currpart);
                }
            } else if(i==1) {
                try {
                    odv.setPlaceName(URLDecoder.decode(currpart, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    odv.setPlaceName(currpart);
                }
            } else if(i==2)
                odv.setType(currpart);
            else if(i==3)
                odv.setID(currpart);
            else if(i==4 && currpart.length() > 0) {
                // The length check avoids Double.parseDouble on "", which throws
                // NumberFormatException; the Odv then keeps its default coordinate.
                odv.setCoordX(Double.parseDouble(currpart));
            }
            else if(i==5 && currpart.length() > 0) {
                odv.setCoordY(Double.parseDouble(currpart));
            }
            else if(i==6)
                odv.setMapName(currpart);
            else if(i==7) {
                try {
                    odv.setStatelessID(URLDecoder.decode(currpart, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    odv.setStatelessID(currpart);
                }
            }
        }
        return odv;
    }

    /**
     * Always reports that the Google navigation parameters were not handled.
     */
    @Override
    public boolean handleGoogleNavigationParameters(Uri data) {
        return false;
    }

}
