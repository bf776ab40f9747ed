/*
 * Twitter message type, adding nothing to AbstractMessage's fields or behaviour.
 */
package ru.ralnerel.im.impl.twitter;

import ru.ralnerel.im.model.AbstractMessage;

public class TwitterMessage extends AbstractMessage<TwitterContact> {

}
