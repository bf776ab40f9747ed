/*
 * Message type extending AbstractMessage over IcqContact with no members of its own.
 */
package ru.ralnerel.im.impl.icq;

import ru.ralnerel.im.model.AbstractMessage;

public class IcqMessage extends AbstractMessage<IcqContact> {
}
