/*
 * Used as the payload of NativeBridgeHandler's _EXT events and holds one contact's status. It
 * keeps the group and contact handles, status code and text, up to ten distinct status image
 * strings, an avatar string and a display flag. The account handle, display name, UIN and
 * subcontact handles live in the embedded NativeContactInfo, reached through the delegating
 * accessors or getKnownContactInfo.
 */
package ru.ralnerel.qiplib;

import android.util.Log;

/**
 * Class contains data related to contact.
 * See fields in implementation. 
 *
 */
public class NativeContactStatusInfo {
    private int                                 groupHandle;
    private int                                 contactHandle;
    private int                                 statusCode;
    private String                              statusText;
    
    /**
     * getKnownContactInfo returns this same object, so a change made through either side is seen
     * by both.
     */
    NativeContactInfo nci                       = new NativeContactInfo();
    
    /**
     * Only the first imagesCount slots are filled; getStatusImage returns null for an index at or
     * past imagesCount.
     */
    private String[]                            statusImages = new String[10];
    private int                                 imagesCount = 0;
    private String avatar = "";
    private boolean forceDisplayAsMeta = false;

    
    public int getStatusCode() {
        return statusCode;
    }
    public void setStatusCode( int statusCode ) {
        this.statusCode = statusCode;
    }
    public String getStatusText() {
        return statusText;
    }
    public void setStatusText( String statusText ) {
        this.statusText = statusText;
    }
    
    public int getImagesCount() {
        return this.imagesCount;
    }
    public String getStatusImage(int n) {
        if (n >= imagesCount) {
            return null;
        }
        
        return statusImages[n];
    }

    /**
     * A duplicate, compared with equals, is ignored. Once 10 images are stored, each further image
     * is logged as an error and dropped, so the eleventh distinct image is lost.
     */
    public void addStatusImage(String image) {
        if (imagesCount < statusImages.length) {
            for (int i = 0; i < imagesCount; i++) {
                if (statusImages[i].equals(image)) {
                    return;
                }
            }
            statusImages[imagesCount++] = image;
        } else {
            Log.e(getClass().getSimpleName(), "Too many images in contact status");
        }
    }
    
    public int getGroupHandle() {
        return groupHandle;
    }
    public void setGroupHandle( int groupHandle ) {
        this.groupHandle = groupHandle;
    }

    public int getContactHandle() {
        return contactHandle;
    }
    public void setContactHandle( int contactHandle ) {
        this.contactHandle = contactHandle;
    }

    public int getAccountHandle() {
        return nci.account_handle;
    }
    public void setAccountHandle( int accountHandle ) {
        this.nci.account_handle = accountHandle;
    }

    public String getDisplayedName() {
        return nci.display_name;
    }
    public void setDisplayedName( String displayedName ) {
        this.nci.display_name = displayedName;
    }

    public String getUIN() {
        return nci.uin;
    }
    public void setUIN( String uIN ) {
        this.nci.uin = uIN;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Forwards to the embedded NativeContactInfo, which skips handles it already holds.
     */
    public void addSubcontactHandle(int handle) {
        this.nci.addSubontactHandle(handle);
    }
    
    public boolean isForceDisplayAsMeta() {
        return forceDisplayAsMeta;
    }
    
    public void setForceDisplayAsMeta(boolean val) {
        this.forceDisplayAsMeta = val;
    }
    
    public NativeContactInfo getKnownContactInfo() {
        return nci;
    }
}
