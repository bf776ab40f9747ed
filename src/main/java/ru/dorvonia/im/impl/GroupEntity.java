/*
 * Adds a Long server id to a group, null until setGroupId is called.
 */
package ru.dorvonia.im.impl;

import ru.dorvonia.im.model.AbstractGroup;

public abstract class GroupEntity extends AbstractGroup {
    private Long groupId;

    public void setGroupId(Long groupId) {
	this.groupId = groupId;
    }

    public Long getGroupId() {
	return groupId;
    }
}
