/*
 * Contact type over ContactEntity typed with IcqGroup, with no members of its own.
 */
package ru.ralnerel.im.impl.icq;

import ru.ralnerel.im.impl.ContactEntity;

public class IcqContact extends ContactEntity<IcqGroup> {
}
