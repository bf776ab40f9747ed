/*
 * Contact type for this protocol, bound to MraGroup, adding no members.
 */
package ru.ralnerel.im.impl.mra;

import ru.ralnerel.im.impl.ContactEntity;

public class MraContact
    extends ContactEntity<MraGroup>
{
}
