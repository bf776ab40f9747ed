package ru.ralnerel.settings;

/**
 * Checks a value typed into a preference before it is saved.
 */
public interface PrefValidator {
	boolean validateString(String value);
}
