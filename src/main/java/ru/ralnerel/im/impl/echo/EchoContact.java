/*
 * Contact type for EchoAccount, adding nothing to AbstractContact typed with EchoGroup.
 */
package ru.ralnerel.im.impl.echo;

import ru.ralnerel.im.model.AbstractContact;

public class EchoContact extends AbstractContact<EchoGroup> {
}
