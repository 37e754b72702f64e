import java.io.File;
import java.util.HashMap;

/**
 * The logged-in account, its token, and the ids recorded under application and workflow names.
 */
public class AccountData {
    private static String token;
    private static String accountId;
    private static HashMap<String,String> ids = new HashMap<>();

    public static String getToken() {
        return token;
    }
    public static void setToken(String token) {
        AccountData.token = token;
    }
    public static String getAccountId() {
        return accountId;
    }
    public static void setAccountId(String accountId) {
        AccountData.accountId = accountId;
    }
    /**
     * The credentials file in the user's home directory.
     */
    public static String getTokenFile() {
        return System.getProperty("user.home")+File.separator+".deploy_credentials";
    }
    public static void addId(String key, String id) {
        ids.put(key, id);
    }
    public static String getId(String key) {
        return ids.get(key);
    }
}
