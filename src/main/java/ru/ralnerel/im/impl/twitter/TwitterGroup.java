/*
 * Twitter group type; adds nothing, as the account rejects group operations.
 */
package ru.ralnerel.im.impl.twitter;

import ru.ralnerel.im.model.AbstractGroup;

public class TwitterGroup extends AbstractGroup {

}
