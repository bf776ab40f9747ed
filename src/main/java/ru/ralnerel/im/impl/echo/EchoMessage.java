/*
 * Message type for EchoAccount, adding nothing to AbstractMessage over EchoContact.
 */
package ru.ralnerel.im.impl.echo;

import ru.ralnerel.im.model.AbstractMessage;

public class EchoMessage extends AbstractMessage<EchoContact> {
}
