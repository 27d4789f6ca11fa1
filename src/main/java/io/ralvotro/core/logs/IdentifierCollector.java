/*
 * Static holder for the user id, name and mail that the app sets. Each value stays null until it
 * is set and lasts for the life of the process. The test reads them back under "custom_user_id" in
 * the session JSON.
 */
package io.ralvotro.core.logs;

/**
 * The custom user that the app names, sent with every session.
 */
public class IdentifierCollector {

    /**
     * Static and not synchronized; each setter simply replaces the previous value.
     */
    private static String customUserId;
    private static String customUserName;
    private static String customUserMail;

    public static String getCustomUserId() {
        return customUserId;
    }

    public static void setCustomUserId(String id) {
        customUserId = id;
    }

    public static String getCustomUserName() {
        return customUserName;
    }

    public static void setCustomUserName(String name) {
        customUserName = name;
    }

    public static String getCustomUserMail() {
        return customUserMail;
    }

    public static void setCustomUserMail(String mail) {
        customUserMail = mail;
    }
}
