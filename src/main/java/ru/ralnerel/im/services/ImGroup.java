package ru.ralnerel.im.services;

/**
 * A group as shown over all accounts: the groups of the same name merged into one.
 */
public class ImGroup {
	private final boolean dummy;
	private String name;

	public ImGroup(boolean dummy) {
		this.dummy = dummy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDummy() {
		return dummy;
	}
}
