/*
 * Holds one option tied to an integer mot value: the request parameter name, the strings sent for
 * its off and on states, and a makro flag. The defaults are off = "true" and on = "false", so a
 * parameter whose sense matches its label must have both values set explicitly.
 */
package com.ixvatro.MDVCyclePlanner.util;

public class MotOption {
    private String paramter;
    private String offValue= "true";
    private String onValue = "false";
    private int mot;

    boolean isMakro = false;

    public MotOption(int mot, String paramter){
        this.mot = mot;
        this.paramter = paramter;
    }

    public boolean isMakro() {
        return isMakro;
    }

    public void setMakro(boolean makro) {
        isMakro = makro;
    }

    public String getParamter() {
        return paramter;
    }

    public void setParamter(String paramter) {
        this.paramter = paramter;
    }

    public String getOffValue() {
        return offValue;
    }

    public void setOffValue(String offValue) {
        this.offValue = offValue;
    }

    public String getOnValue() {
        return onValue;
    }

    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    public int getMot() {
        return mot;
    }

    public void setMot(int mot) {
        this.mot = mot;
    }
}
