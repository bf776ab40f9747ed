package ru.ralnerel.im.impl.jabber;

import ru.ralnerel.im.model.AbstractMessage;

/**
 * Jabber message.
 */
public class JabberMessage extends AbstractMessage<JabberContact> {}
