/*
 * Message type for this protocol, parameterized with MraContact, adding no members.
 */
package ru.ralnerel.im.impl.mra;

import ru.ralnerel.im.model.AbstractMessage;

public class MraMessage
    extends AbstractMessage<MraContact>
{
}
