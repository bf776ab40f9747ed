/*
 * Group type for EchoAccount, adding nothing to AbstractGroup.
 */
package ru.ralnerel.im.impl.echo;

import ru.ralnerel.im.model.AbstractGroup;

public class EchoGroup extends AbstractGroup {
}
