/*
 * Protocol contact type: a ContactEntity bound to MraGroup, adding nothing.
 */
package ru.dorvonia.im.impl.mra;

import ru.dorvonia.im.impl.ContactEntity;

public class MraContact extends ContactEntity<MraGroup> {
}
