package ru.dorvonia.im;

/**
 * Класс, возвращающий текст сообщения по ключу
 */
public interface StringProvider {

	/**
	 * Returns a string message by Key
	 * 
	 * @param key
	 * @return
	 */
	String getString(String key);
}
