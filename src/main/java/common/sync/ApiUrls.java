/*
 * Holds the server endpoint URLs used by the sync classes. Each one appends a fixed path to a base
 * URL taken from the system property api.baseUrl, with a built-in default.
 */
package common.sync;

public class ApiUrls {

    /**
     * Read once at class load. Setting the property later does not change URLs that were already
     * built.
     */
    static String baseUrl = System.getProperty("api.baseUrl", "https://api.service.example/");

    public static String tokenAuthUrl   = baseUrl + "token/auth/check";
    public static String regexUrl       = baseUrl + "ussd/regexp/get";
    public static String regexSyncUrl       = baseUrl + "ussd/regexp/get/sync";
    public static String missingRegexUrl= baseUrl + "ussd/regexp-missing/add";
    public static String missingRegexMultiUrl= baseUrl + "ussd/regexp-missing/add/multi";
    public static String lastUsedUpdateUrl =  baseUrl + "ussd/regexp/last-used/update";
    public static String codesUrl       = baseUrl+"ussd/codes/get";
    public static String codesSyncUrl       = baseUrl+"ussd/codes/get/sync";
    public static String counterUrl     = baseUrl+"analytics/balance-check/counter/add";
}
