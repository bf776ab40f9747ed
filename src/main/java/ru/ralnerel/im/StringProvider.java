/*
 * Looks up a text by name; ImException treats a null result as meaning there is no text for that
 * key.
 */
package ru.ralnerel.im;

public interface StringProvider {
    public String getString(String name);
}
