/*
 * Protocol group type; inherits all behaviour from GroupEntity unchanged.
 */
package ru.dorvonia.im.impl.mra;

import ru.dorvonia.im.impl.GroupEntity;

public class MraGroup extends GroupEntity {
}
