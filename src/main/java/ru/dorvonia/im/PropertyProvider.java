package ru.dorvonia.im;

/**
 * Делает доступным сохранение конфигурации. Можно использовать любой желаемый способ.
 */
public interface PropertyProvider {

	/**
	 * Returns a boolean property by Key
	 * 
	 * @param key
	 * @param defaultValue value to return if no property found
	 * @return
	 */
	boolean getBooleanPref(String key, boolean defaultValue);

	/**
	 * Defines a boolean property by Key
	 * 
	 * @param key
	 * @param value
	 */
	void setBooleanPref(String key, boolean value);

	/**
	 * Returns a string property by Key
	 * 
	 * @param key
	 * @param defaultValue value to return if no property found
	 * @return
	 */
	String getStringPref(String key, String defaultValue);

	/**
	 * Defines a string property by Key
	 * 
	 * @param key
	 * @param value
	 */
	void setStringPref(String key, String value);
}
