/*
 * Group type extending GroupEntity with no members of its own.
 */
package ru.ralnerel.im.impl.icq;

import ru.ralnerel.im.impl.GroupEntity;

public class IcqGroup extends GroupEntity {
}
