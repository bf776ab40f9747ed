package ru.ralnerel.im.impl.mra.protocol;

/**
 * One group entry whose name ContactListPacket decodes as UTF-16LE.
 */
public class GroupData {
    private long flags;
    private String name;

    /**
     * @param flags the flags to set
     */
    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * @return the flags
     */
    public long getFlags() {
        return flags;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
}
