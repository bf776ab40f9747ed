/*
 * Subclass of MetaResponseUnit that adds no fields or behaviour.
 */
package ru.ralnerel.im.impl.icq.oscar;

public class EndOfOfflineMsgsUnit extends MetaResponseUnit {
}
