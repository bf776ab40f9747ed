package ru.ralnerel.im.impl.jabber;

import ru.ralnerel.im.model.AbstractGroup;

/**
 * Jabber group.
 */
public class JabberGroup extends AbstractGroup {}
