/*
 * Group type for this protocol, adding nothing to GroupEntity.
 */
package ru.ralnerel.im.impl.mra;

import ru.ralnerel.im.impl.GroupEntity;

public class MraGroup
    extends GroupEntity
{
}
