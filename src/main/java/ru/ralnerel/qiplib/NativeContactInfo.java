/*
 * Holds a contact's identity strings and account handle, plus a short list of distinct subcontact
 * handles; describeContactByHandle is implemented natively.
 */
package ru.ralnerel.qiplib;

public class NativeContactInfo {
    public         String             uin;
    public         String             display_name;
    public         int                account_handle;
    
    /**
     * Has fixed room for 10 handles, and only the first subcontactsCount entries are valid.
     */
    private int[]                               subcontacts = new int[10];
    private int                                 subcontactsCount = 0;
    
    /**
     * A linear scan skips a handle that is already present.
     */
    public void addSubontactHandle(int handle) {
        for (int i = 0; i < subcontactsCount; ++i) {
            if (subcontacts[i] == handle) {
                return;
            }
        }
        subcontacts[subcontactsCount++] = handle;
    }
    
    public int getSubcontactsCount() {
        return this.subcontactsCount;
    }

    public int getSubcontactHandle(int n) {
        if (n >= subcontactsCount || n < 0) {
            throw new IllegalArgumentException();
        }
        return subcontacts[n];
    }
    
    public native void describeContactByHandle(int handle);
}
