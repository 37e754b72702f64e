/*
 * A picocli command that loads the saved credentials, then lists the account's applications, or
 * with -w prompts for one application and lists its workflows. Both listings are GET requests to a
 * local API with the stored token. Each listing records name-to-id entries in AccountData, and the
 * workflow request reads the application id from those entries, so the application list must be
 * fetched first. Application responses are parsed with org.json. Workflow responses are cut apart
 * by string-scanning helpers that find keys by substring search and match braces.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name="app")
public class Applications implements Runnable{
    @CommandLine.Option(names = {"-l","--list"})
    private boolean showApps = false;
    @CommandLine.Option(names = {"-w","--workflows"})
    private boolean showWorkflows = false;
    @Override
    public void run() {

        try {
            ApiCalls.getCredentials();
            // The flags are independent: with both -l and -w, the application list is fetched and
            // printed twice, because listWorkflows fetches and prints it again.
            if(this.showApps)
            {
                 getApplicationsList(true);
            }
            if(this.showWorkflows)
            {
                listWorkflows();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    private static void listWorkflows() throws IOException {
        ArrayList<String> appList= getApplicationsList(true);
        Scanner sc= new Scanner(System.in);
        System.out.println("Enter the Number of the Application for which you want to list the Workflows");
        // The number is 1-based. Input of 0 or a number past the list size throws
        // IndexOutOfBoundsException, and input that is not an integer makes nextInt throw.
        int appNumber = sc.nextInt();
        getWorkflowsList(AccountData.getId(appList.get(appNumber-1)),true);
    }
    /**
     * Returns only the workflow names, in response order. Their ids, environment ids, types and
     * first service are stored in AccountData as a side effect.
     */
    public static  ArrayList<String> getWorkflowsList(String appId) throws JSONException,IOException {
        String url_str = "http://localhost:3457/api/workflows?accountId="+AccountData.getAccountId()+"&appId="+appId;
        ArrayList<Pair<String,String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization",AccountData.getToken()));
        String workflowResponse = ApiCalls.getResponse(url_str,parameters);
        return setWorkflowIds(workflowResponse);

    }
    public static  ArrayList<String> getWorkflowsList(String appId, Boolean listWorkflows) throws JSONException,IOException {
        ArrayList<String> workflowList = getWorkflowsList(appId);
        // Printed numbers start at 1, so printed number n is element n-1 of the returned list.
        if(listWorkflows)
        {
            Iterator iterator = workflowList.iterator();
            System.out.println("WorkFlows:");
            int index=1;
            while(iterator.hasNext())
            {
                System.out.println(index+". "+iterator.next());
                index++;
            }

        }
        return workflowList;
    }
    /**
     * Keys are built from the workflow name. A workflow named build yields entries build,
     * build_env, build_type, build_serviceName and build_serviceId. Only the first object under
     * services is used, and get(0) throws if there is none.
     */
    private static  ArrayList<String> setWorkflowIds(String workflowResponse)
    {
        ArrayList<String> workflowList = new ArrayList<>();
        // Each element is a top-level balanced brace block found after the first occurrence of
        // response in the body, including any blocks that follow the array itself.
        ArrayList<String> response = extractJsonArray(workflowResponse,"response");
        for(int i=0;i<response.size();i++)
        {
            String workflowName = extractValue(response.get(i),"name");
            String workflowId =extractValue(response.get(i),"uuid");
            String workflowEnvId = extractValue(response.get(i),"envId");
            String workflowType = extractValue(response.get(i),"workflowType");
            workflowList.add(workflowName);
            AccountData.addId(workflowName,workflowId);
            AccountData.addId(workflowName+"_env",workflowEnvId);
            AccountData.addId(workflowName+"_type", workflowType);
            JSONObject service =new JSONObject(extractJsonArray(response.get(i),"services").get(0));
            AccountData.addId(workflowName+"_serviceName", service.getString("name"));
            AccountData.addId(workflowName+"_serviceId",service.getString("uuid"));
        }
        return workflowList;
    }
    /**
     * Skips one character past the first match of key, which is the closing quote of a quoted key,
     * and returns the text between the next two double quotes. Example: for {"name":"deploy"} and
     * key name, keyEnd is 2+4+1=7, the remainder is :"deploy"} and deploy is returned. The first
     * text containing key wins, and for a number or object value the next quoted text is returned.
     */
    public static String extractValue(String response,String key)
    {
        int keyEnd = response.indexOf(key)+key.length()+1;
        String keyRemoved = response.substring(keyEnd);
        // the value is the next quoted string after the key
        int valueStart = keyRemoved.indexOf("\"")+1;
        String value = keyRemoved.substring(valueStart);
        int valueEnd = value.indexOf("\"");
        value = value.substring(0,valueEnd);
        return value;
    }

    /**
     * Counts braces from the first { after key, including any braces inside string values. If the
     * braces never balance, an empty string is returned. If no { follows, valueStart is -1 and
     * charAt throws.
     */
    public static  String extractJson(String response,String key)
    {
        int keyEnd = response.indexOf(key)+key.length()+1;
        String keyRemoved = response.substring(keyEnd);
        int valueStart = keyRemoved.indexOf("{");
        int count=0;
        int valueEnd= valueStart;
        // find the brace closing the first object after the key
        for(int i=valueStart;i<keyRemoved.length();i++)
        {
            if(keyRemoved.charAt(i)=='{')
            {
                count++;
            }
            else if(keyRemoved.charAt(i)=='}')
            {
                count--;
            }
            // The first character is always {, so count is 1 there and the scan goes on.
            if(count==0)
            {
                valueEnd = i+1;
                break;
            }
        }
        return keyRemoved.substring(valueStart, valueEnd);
    }
    /**
     * Repeats the extractJson scan, cutting the text after each block and searching again. It
     * therefore returns every top-level object after key up to the end of the text. Example: for
     * "response":[{"a":1},{"b":{"c":2}}] it returns {"a":1} and {"b":{"c":2}}.
     */
    public static ArrayList<String> extractJsonArray(String response,String key)
    {
        int keyEnd = response.indexOf(key)+key.length()+1;
        String keyRemoved = response.substring(keyEnd);
        ArrayList<String> jsonArray = new ArrayList<>();
        int valueStart = keyRemoved.indexOf("{");
        // collect every balanced {...} block following the key
        while(valueStart!=-1) {
            int count = 0;
            int valueEnd = valueStart;
            for (int j = valueStart; j < keyRemoved.length(); j++) {
                if (keyRemoved.charAt(j) == '{') {
                    count++;
                } else if (keyRemoved.charAt(j) == '}') {
                    count--;
                }
                if (count == 0) {
                    valueEnd = j + 1;
                    break;
                }
            }
            jsonArray.add(keyRemoved.substring(valueStart, valueEnd));
            keyRemoved = keyRemoved.substring(valueEnd);
            valueStart = keyRemoved.indexOf("{");
        }
        return jsonArray;
    }


    public static ArrayList<String> getApplicationsList(Boolean  listApps) throws JSONException,IOException{
        String url_str = "http://localhost:3457/api/apps?accountId="+AccountData.getAccountId();
        ArrayList<Pair<String,String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization",AccountData.getToken()));
        String appResponse = ApiCalls.getResponse(url_str,parameters);
        // Expects resource.response to be an array of objects, each with name and appId. A missing
        // key throws JSONException.
        JSONObject appInfo =new JSONObject(appResponse);
        JSONObject resource = appInfo.getJSONObject("resource");
        JSONArray response = resource.getJSONArray("response");
        ArrayList<String> appList = setAppIds(response);
        // Numbers start at 1, matching the choice listWorkflows asks for.
        if(listApps)
        {
            Iterator iterator = appList.iterator();
            System.out.println("Applications:");
            int index=1;
            while(iterator.hasNext())
            {
                System.out.println(index+". "+iterator.next());
                index++;
            }

        }

        return appList;
    }
    /**
     * Registers each app name with its appId through AccountData.addId and keeps response order in
     * the returned list.
     */
    private static ArrayList<String> setAppIds(JSONArray response)
    {
        ArrayList<String> appList = new ArrayList<>();
        for(int i=0;i<response.length();i++)
        {
            JSONObject app = (JSONObject) response.get(i);
            appList.add(app.getString("name"));
            AccountData.addId(app.getString("name"),app.getString("appId"));
        }
        return appList;
    }

    public static void main(String[] args){
        // Runs the app command alone, outside the harness command tree.
        CommandLine.run(new Applications(),args);
    }
}
