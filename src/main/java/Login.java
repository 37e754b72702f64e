/*
 * Logs in by sending the username and password as a Basic Authorization header to the local login
 * endpoint. It then stores the returned token and the first account's uuid in AccountData and in
 * the credentials file. Both options are interactive, so picocli prompts for them. The command
 * fails with a parameter error unless both values are present.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name="login")
public class Login implements Runnable {
    @CommandLine.Option(names = {"--password","-p"}, interactive = true)
    String password;
    @CommandLine.Option(names = {"--username","-u"}, interactive = true)
    String username;
    @CommandLine.Spec CommandLine.Model.CommandSpec spec;
    @Override
    public void run() {

        if (username != null && password != null) {
            try {
                    loginLogic(username,password);
            } catch (IOException | JSONException e) {
                // Wraps IO and JSON failures so picocli reports Login failed with the cause
                // attached.
                throw new CommandLine.ExecutionException(spec.commandLine(), "Login failed: " + e.getMessage(), e);
            }

            return;
        } else   throw new CommandLine.ParameterException(spec.commandLine(),
                "Something went wrong, Re-enter the Credentials");
    }
    private void loginLogic(String username,String pwd)throws IOException,JSONException
    {
        // Example: user a and password b give a:b, which encodes as YTpi and is sent as Basic
        // YTpi. The bytes come from the platform default charset.
        String credentials = username + ":" + pwd;
        String basicAuthHeader
                = Base64.getEncoder()
                .encodeToString(credentials.getBytes());
        basicAuthHeader = "Basic "+basicAuthHeader;
        getLoginResponse(basicAuthHeader);
    }
    private static String getLoginResponse(String basicAuthHeader) throws IOException, JSONException {
        String url_str = "http://localhost:3457/api/users/login";
        ArrayList<Pair<String,String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization", basicAuthHeader));
        String loginResponse = ApiCalls.getResponse(url_str, parameters);
        JSONObject jsonResponse = new JSONObject(loginResponse);
        JSONObject resources = jsonResponse.getJSONObject("resource");
        AccountData.setToken(resources.getString("token"));
        JSONArray accounts = resources.getJSONArray("accounts");
        // Only the first account is used. An empty accounts array makes get throw JSONException.
        JSONObject account = (JSONObject) accounts.get(0);
        AccountData.setAccountId(account.getString("uuid"));
        ApiCalls.saveCredentials();
        // Reloading from the file adds the Bearer prefix to the in-memory token, so the printed
        // value is the header form that later requests send.
        ApiCalls.getCredentials();
        System.out.println(AccountData.getToken());
        return loginResponse;
    }

    public static void main(String[] args){
        CommandLine.run(new Login(),args);
    }
}
