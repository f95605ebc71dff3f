/*
 * Holds one language entry for display: its name, code, icon, selection flag and a running value,
 * set and read through plain accessors.
 */
package com.zalnevan.translate;

import android.graphics.drawable.Drawable;

public class LangData {
    public boolean choice = false;

    public String langName = null;
    public String langCode = null;
    public Drawable langIcon = null;
    public long running = 0;
    public int selectedPosition =0;

    /**
     * Repeats the field defaults; selectedPosition has no accessor and keeps its initial 0.
     */
    public LangData() {
        choice = false;
        langName = null;
        langCode = null;
        langIcon = null;
        running = 0;
    }

    public boolean isChoice() {
        return choice;
    }
    public void setChoice(boolean _choice){
        choice = _choice;
    }

    public String getLangName() {
        return langName;
    }
    public void setLangName(String _name){
        langName = _name;
    }

    public String getLangCode() {
        return langCode;
    }
    public void setLangCode(String _code){
        langCode = _code;
    }

    public Drawable getLangIcon(){
        return langIcon;
    }
    public void setLangIcon(Drawable _icon){
        langIcon = _icon;
    }

    public long getRunning() {
        return running;
    }
    public void setRunning(long _running){
        running = _running;
    }
}
