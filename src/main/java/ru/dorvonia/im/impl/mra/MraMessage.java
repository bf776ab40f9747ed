/*
 * Protocol message type: an AbstractMessage whose sender type is MraContact.
 */
package ru.dorvonia.im.impl.mra;

import ru.dorvonia.im.model.AbstractMessage;

public class MraMessage extends AbstractMessage<MraContact> {
}
