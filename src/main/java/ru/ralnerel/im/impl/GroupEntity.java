/*
 * Group type that adds a nullable numeric id, by which groups are matched in getGroupById.
 */
package ru.ralnerel.im.impl;

import ru.ralnerel.im.model.AbstractGroup;

public abstract class GroupEntity extends AbstractGroup {
	
	private Long groupId;
	
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	
	public Long getGroupId() {
		return groupId;
	}
}
