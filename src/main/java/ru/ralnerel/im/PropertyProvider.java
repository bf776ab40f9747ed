/*
 * Reads and writes named boolean and string preferences; each getter also receives a fallback
 * value from the caller.
 */
package ru.ralnerel.im;

public interface PropertyProvider {
    public boolean getBooleanPref(String name, boolean defaultValue);
    public void setBooleanPref(String name, boolean value);

    public String getStringPref(String name, String defaultValue);
    public void setStringPref(String name, String value);
}
