/*
 * Performs HTTP GET and POST requests with caller-supplied headers and returns each response body
 * as one string, and saves or reloads the login account id and token in the file named by
 * AccountData. Header pairs are applied with setRequestProperty before the response stream is
 * opened, because headers must be set before the request is sent. saveCredentials writes the
 * account id, a newline and the token; getCredentials reads that layout back, so a save must come
 * before any reload.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javafx.util.Pair;

public class ApiCalls{
    /**
     * Body lines are joined with no separator, because readLine strips line terminators, so a
     * multi-line JSON body comes back as one line. For an error status, getInputStream throws, and
     * the IOException reaches the caller.
     */
    public static String getResponse(String apiUrl,ArrayList<Pair<String,String>> parameters)throws IOException
    {   URL url = new URL(apiUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Each pair becomes a request header such as Authorization, not a query parameter;
        // urlBuilder handles query strings.
        Iterator<Pair<String,String>> iter = parameters.iterator();
        while(iter.hasNext())
        {
            Pair<String,String> parameter = iter.next();
            connection.setRequestProperty(parameter.getKey()
                    , parameter.getValue());
        }
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            response.append(line);
        }
        reader.close();
        connection.disconnect();
        return response.toString();
    }
    /**
     * Any failure, including a network or HTTP error, is rethrown as an unchecked RuntimeException
     * that carries only the original message.
     */
    public static String sendPostRequest(String requestUrl, String payload,ArrayList<Pair<String,String>> parameters) {
        try {
            URL url = new URL(requestUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // getOutputStream below needs output enabled first, or opening the body stream fails.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Caller headers are set after the defaults, so a pair named Accept or Content-Type
            // replaces them.
            Iterator<Pair<String,String>> iter = parameters.iterator();
            while(iter.hasNext())
            {
                Pair<String,String> parameter = iter.next();
                connection.setRequestProperty(parameter.getKey()
                        , parameter.getValue());
            }
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(payload);
            // Closing the writer flushes the whole body before the response is read.
            writer.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    (connection.getInputStream())));

            StringBuffer jsonString = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                jsonString.append(line);
            }
            br.close();
            connection.disconnect();
            return jsonString.toString();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    public static void saveCredentials() throws IOException
        {
            // The file is deleted and recreated, so it ends up holding only the current account id
            // and token.
            File credentialsFile = new File(AccountData.getTokenFile());
            if(credentialsFile.exists()) {
                credentialsFile.delete();
            }
            credentialsFile.createNewFile();
            credentialsFile.setWritable(true);
            credentialsFile.setReadable(true);
            FileWriter writer = new FileWriter(credentialsFile);
            String token = AccountData.getToken();
            String accountId = AccountData.getAccountId();
            // account id on the first line, token on the second
            for(int i=0;i<accountId.length();i++)
            {
                writer.write(accountId.charAt(i));
            }
            // This newline is the delimiter getCredentials splits on, so neither value can contain
            // a newline.
            writer.write('\n');
            for(int i=0;i<token.length();i++)
            {
                writer.write(token.charAt(i));
            }
            writer.close();
        }

    /**
     * A missing file makes FileReader throw, and fewer than two non-empty lines make nextToken
     * throw NoSuchElementException.
     */
    public static void getCredentials() throws IOException
    {
        File credentialsFile = new File(AccountData.getTokenFile());
        FileReader reader = new FileReader(credentialsFile);
        String data = "";
        int ch;
        while ((ch = reader.read())!=-1){
            data+=(char)ch;
        }
        reader.close();
        StringTokenizer tokenizer = new StringTokenizer(data, "\n");
        AccountData.setAccountId(tokenizer.nextToken());
        // The file keeps the raw token, and the prefix is added on each load so the in-memory
        // value is ready to send as an Authorization header.
        AccountData.setToken("Bearer "+tokenizer.nextToken());
    }
    /**
     * Appends key=value& for each pair after a question mark, with no URL encoding. Example: api
     * /x with pairs (a,1) and (b,2) gives /x?a=1&b=2&, and an empty list gives /x?.
     */
    public static String urlBuilder(String api,ArrayList<Pair<String,String>> parameters)
    {
        String url = api+"?";
        Iterator<Pair<String,String>> iter = parameters.iterator();
        while(iter.hasNext())
        {
            Pair<String,String> parameter = iter.next();
            url+=parameter.getKey()+"="+parameter.getValue()+"&";
        }
        return url;
    }
}
