/*
 * Java front for native code: nearly every method is a JNI declaration, and the few Java methods
 * wrap native calls. The two name getters hand each native result to finalizeReference before
 * returning it. createAccount and saveAccounts route account saving through a debounced Timer that
 * calls the private saveAccs. setGlobalStatus reuses setStatus with 0 as the account handle. A
 * static initializer logs when the class is initialized.
 */
package ru.ralnerel.qiplib;

import java.util.Timer;
import java.util.TimerTask;

import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.util.DebugHelper;

/**
 * Apart from whatever the native side keeps, the only state held here is the timer field.
 */
public final class QLCore {
    static {
        // Runs once, when the JVM first initializes QLCore, for example on the first instance
        // creation or static access.
        DebugHelper.d("QLCore", "Called classloader for QLCore");
    }

    /**
     * Looks the name up natively by handle, and the string goes through finalizeReference before
     * the caller gets it, the same way as in getContactNameByHandle.
     */
    public String getAccountName(int handle) {
        String accName = getAccountNameNative(handle);
        finalizeReference(accName);
        return accName;
    }

    /**
     * Sends the type as the letter string from getNativeTypeLetter, then requests a debounced
     * save. The new account is therefore written about 3 s later on a Timer thread, not before
     * this method returns.
     */
    public void createAccount(AccountInfo.AccountTypes type, String login, String password) {
        createAccountNative(type.getNativeTypeLetter(), login, password);
        saveAccounts();
    }

    public String getContactNameByHandle(int contactHandle) {
        String cName = getContactName(contactHandle);
        finalizeReference(cName);
        return cName;
    }

    public void setGlobalStatus(int status) {
        setStatus(0, status);
    }

    /* Native part */
    public native void setBaseAccountParams(String uin, String password);

    /**
     * Each native method is bound through JNI, and a call made before its implementation is
     * registered throws UnsatisfiedLinkError.
     */
    public native int getBaseAccountHandle();

    public native void setAccountName(int handle, String accountName);
    public native void setAccountPassword(int handle, String password);
    public native int deleteAccount(int handle);

    public native void setAntispamEnabled(boolean enabled);
    public native void setAntispamAnswer(String answer);
    public native void setAntispamConfirm(String confirm);
    public native void setAntispamFromNIL(boolean enabled);
    public native void setAntispamQuestion(String question);
    public native void setAntispamBlockAuth(boolean enable);
    public native boolean getAntispamEnabled();
    public native boolean getAntispamFromNIL();
    public native boolean getAntispamBlockAuth();

    private native String getAccountAvatarNative(int handle);

    /**
     * Takes any object; both name getters above call it on the string they return.
     */
    public native void finalizeReference(Object obj);

    public native boolean getAccountSupportSearch(int accountHandle);

    public native void initKernel(NativeBridge bridge);
    public native void shutdownKernel();
    public native void storeKernel();
    public native void setRootPath(String rootPath);

    /* Account info related interface */
    public native int getAccountsCount();

    /* Contacts related interface */
    public native void clearPhoneBook();
    public native void savePhoneBook(NativePhoneBookContact[] contacts);
    public native boolean createContact(int accountHandle, int metaHandle, String uin, String displayedName);
    public native int resolveRealContact(int metaContactHandle);

    public native int getStatus(int accountHandle);

    public native void setStatus(int accountHandle, int status);
    public native void setJabberUseFileProxy(int accountHandle, boolean useProxy);
    public native void setJabberFileProxy(int accountHandle, String proxyServer);
    public native void setJabberManualPort(int accountHandle, int port);
    public native void setJabberManualServer(int accountHandle, String server);
    public native void setJabberManualServerEnabled(int accountHandle, boolean enabled);
    public native void setJabberEmailNotify(int accountHandle, boolean enabled);
    public native void setJabberCompress(int accountHandle, boolean enabled);
    public native void setJabberResource(int accountHandle, String resource);
    public native void setJabberPriority(int accountHandle, int prio);
    public native void setJabberSsl(int accountHandle, boolean use);
    public native boolean getJabberUseFileProxy(int accountHandle);
    public native boolean getJabberEmailNotify(int accountHandle);
    public native String getJabberFileProxy(int accountHandle);
    public native int getJabberManualPort(int accountHandle);
    public native String getJabberManualServer(int accountHandle);
    public native boolean getJabberManualServerEnabled(int accountHandle);
    public native boolean getJabberCompress(int accountHandle);
    public native String getJabberResource(int accountHandle);
    public native int getJabberPriority(int accountHandle);
    public native boolean getJabberSsl(int accountHandle);

    public native void setXStatus(int accountHandle, String title, String text);
    public native int getXStatus();
    public native String getXStatusTitle(int accountHandle);
    public native String getXStatusText(int accountHandle);

    public native int sendTextMessage(int accountHandle, int metaContactHandle, int contactHandle, int packetId, String text);
    public native void requestContactInfo(int contactHandle);
    public native void updateAccount(int accountHandle);
    public native void authorizeContact(int contactHandle, int accountHandle, boolean needAuth);
    public native void sendAuthRequest(int contactHandle, int accountHandle, String text);
    public native int getObjectAccountHandle(int anyKindOfHandle);

    public native void sendFacebookRedirectUrl(int accountHandle, String url);

    public native int createGroup(String name);
    public native void deleteGroup(int groupHandle);
    public native int deleteContact(int contactHandle);
    public native int moveContactToNewMetacontact(int contactHandle, int newMetaHandle);

    public native boolean searchJabberByJid(int accountHandle, String jid);
    public native boolean searchJabberByEmail(int accountHandle, String email);
    public native boolean searchJabberGlobal(int accountHandle, String nick, String name, String surname, String email);
    public native boolean searchIcqByEmail(int accountHandle, String email);
    public native boolean searchIcqByUin(int accountHandle, String uin);
    public native boolean searchIcqGlobal(int accountHandle, String nick, String name, String surname);
    
    public native boolean searchMraByEmail(int accountHandle, String email);
    /**
     * The JNI signature is positional: minAge, then nick, first and last name, then maxAge,
     * gender, country, region, city and online, all ints except the three names. Calls must keep
     * this order.
     */
    public native boolean searchMraGlobal(int accountHandle, int minAge, String nick, String firstName, String lastName, int maxAge, int gender, int country, int region, int city, int online);

    public native boolean isContactTemp(int contactHandle);
    public native boolean isContactNeedAuth(int contactHandle);

    public native void resetBaseAccount();

    private native String getAccountNameNative(int handle);

    private native String getContactName(int contactHandle);

    /**
     * Called only from the TimerTask in saveAccounts, so it runs on that Timer's thread.
     */
    private native void saveAccs();

    /**
     * Debounced save: each call cancels the pending Timer and schedules saveAccs 3000 ms later.
     * Calls at 0 s and 2 s give a single save at about 5 s. The save runs on the Timer's own
     * thread, not the caller's. Each call creates a new Timer; cancelling lets the old Timer's
     * thread end, and each Timer cancels itself once its save has run.
     */
    public void saveAccounts() {
        if (timer != null) {
            timer.cancel();
        }

        // The final local lets the task cancel exactly its own Timer, even after a later call has
        // replaced timer.
        final Timer current = new Timer();
        timer = current;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveAccs();
                // Cancelling after the run ends this Timer's thread; a Timer made with new Timer()
                // is not a daemon and would otherwise keep its thread alive.
                current.cancel();
            }
        }, 3000);
    }

    /**
     * Private; createAccount is its only caller and adds the save.
     */
    private native void createAccountNative(String type, String login, String password);

    /**
     * Holds the most recent Timer from saveAccounts, or null before the first save; cancelling it
     * drops a save that is still pending.
     */
    Timer timer = null;
}
