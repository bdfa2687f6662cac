/*
 * Wraps a string-keyed map of Serializable values, such as the TILES_SAVED and LastUpdate entries
 * the trip manager reads; get returns null for unset keys.
 */
package com.ixvatro.MDVCyclePlanner.model;

import java.io.Serializable;
import java.util.HashMap;

public class TripMetaData implements Serializable{

    private HashMap<String, Serializable> map;

    public TripMetaData(){
        this.map = new HashMap<String, Serializable>();
    }

    public Object get(String key){
        return map.get(key);
    }

    public void set(String key, Serializable value){
        map.put(key, value);
    }
}
