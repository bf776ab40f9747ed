/*
 * Builds a user-agent string that describes the local accounts. It is made of a letter code per
 * account, a hex MD5 of one account's uid, and the platform release and device model. getUserAgent
 * calls both helpers, and each helper asks the AccountManager for its available accounts on its
 * own. The letters follow account classes, and Jabber accounts are further split by substrings of
 * their full JID.
 */
package ru.ralnerel.utils;

import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.dorvonia.im.impl.icq.IcqAccount;
import ru.dorvonia.im.impl.jabber.JabberAccount;
import ru.dorvonia.im.impl.jabber.JabberContact;
import ru.dorvonia.im.impl.mra.MraAccount;
import ru.dorvonia.im.impl.twitter.TwitterAccount;
import ru.dorvonia.im.services.Account;
import ru.dorvonia.im.services.AccountManager;

public class StatsGenerator {
   
   /**
    * Appends one letter per account, in list order. Jabber accounts are classified by a substring
    * of the full JID, and the first match wins. No accounts gives "Z". For example, ICQ, then a
    * JID containing "ralnerel.ru", then MRA gives "IQM", which becomes "QIM".
    */
   public static String generateAccountsString(AccountManager accs) {
      
      String accounts = "";

      // Each non-null account goes through all four instanceof checks, so an object matching none
      // of them adds no letter.
      Account[] all = accs.getAvailableAccounts(false);
      
      for (Account<?, ?, ?> account : all) {
         if (account != null) {
            if (account instanceof IcqAccount) {
               accounts = accounts + "I";
            }
            if (account instanceof JabberAccount) {
               JabberContact me = ((JabberAccount)account).getLocalUser();
               if (me.getFullJid().contains("facebook.com")) {
                  accounts = accounts + "F";
               } else if (me.getFullJid().contains("ralnerel.ru")) {
                  accounts =  accounts + "Q";
               } else if (me.getFullJid().contains("gmail.com")) {
                  accounts = accounts + "G";
               } else if (me.getFullJid().contains("livejournal.com")) {
                  accounts = accounts + "L";
               } else if (me.getFullJid().contains("ya.ru") || me.getFullJid().contains("yandex.ru")) {
                  accounts = accounts + "Y";
               } else { //Other Jabber servers
                  accounts = accounts + "J";
               }
            }
            if (account instanceof MraAccount) {
               accounts = accounts + "M";
            }
            if (account instanceof TwitterAccount) {
               accounts = accounts + "T";
            }
         }
      } //foreach
      if (accounts.length() == 0) {
         //No accounts
         accounts = "Z";
      } else {
         // Only the first "Q" moves to the front, and at index 0 or when absent (-1) nothing
         // changes. For "JQQ", qpos is 1 and the result is "QJQ".
         int qpos = accounts.indexOf("Q");
         if (qpos > 0) {
            //Permute qpos to first
            accounts = "Q" + accounts.substring(0, qpos) + accounts.substring(qpos+1);
         } 
         Log.d("Stats", accounts);
      }

      return accounts;
   }
   
   /**
    * Generates md5 based on the last qip.ru jid, or on the first account's uid if there is none
    * @param accs
    * @return md5 as base-16 lowercase
    */
   public static String getMD5(AccountManager accs) {
      // No accounts gives an empty string, and so does a chosen uid that is empty.
      if (accs.getAvailableAccounts(false).length == 0) { 
         return "";
      } else {
         String uid = ""; 
         Account[] accounts = accs.getAvailableAccounts(false);
         if (accounts.length > 0) {
            uid = accounts[0].getLocalUser().getUid(); 
         }
         // Each Jabber account whose uid contains the checked domain substring replaces the
         // choice. The last such account in list order therefore wins over the first account's
         // uid.
         for (Account<?, ?, ?> account : accounts) {
            if (account instanceof JabberAccount) {
               if  (account.getLocalUser().getUid().contains("ralnerel.ru")) {
                  uid = account.getLocalUser().getUid();
               }
            }
         }
         if (uid.length() == 0) return "";
         String result = "";
         
         try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII uids the hash depends
            // on that charset.
            digest.update(uid.getBytes());

            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            // Each byte is masked to 0-255 and written as two lowercase hex digits, giving 32
            // characters for the 16-byte digest. For example, byte -1 becomes "ff".
            for (int i=0; i<messageDigest.length; i++)
               hexString.append(String.format("%02x", 0xFF & messageDigest[i]));            
            result = hexString.toString();
            
         } catch (NoSuchAlgorithmException exception) {
         }
         // If MD5 is unavailable, the exception is swallowed and an empty string is returned.
         return result;
      }
   }
   
   public static String getUserAgent(AccountManager accs) {
      String accounts = generateAccountsString(accs);
      String md5 = getMD5(accs);
      String version = "Android " + Build.VERSION.RELEASE + " on " + Build.MODEL;
      // The three parts fill the slots in order: letter code, platform text, then the hash after
      // "ID:". An empty hash leaves "ID:" with nothing after it.
      return String.format("Mozilla/4.0 (compatible; qipAndroid0751; %s; %s; ID:%s)", accounts, version, md5);
      
   }
}
