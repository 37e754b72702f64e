/*
 * Starts a deployment from the terminal. It loads the saved credentials, prints the applications
 * and reads a 1-based choice, then prints that application's workflows and reads a second choice.
 * It posts an execution request whose query and body come from ids that AccountData holds under
 * the workflow's name and suffixed keys, then prints the service name and the returned execution's
 * uuid and status.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONObject;

import picocli.CommandLine;

/**
 * "deploy": asks for an application and one of its workflows, and starts that workflow.
 */
@CommandLine.Command(name="deploy")
public class Deploy implements Runnable {
    @Override
    public void run() {

        try {
            ApiCalls.getCredentials();
            ArrayList<String> appList = Applications.getApplicationsList(true);
            Scanner sc = new Scanner(System.in);
            System.out.println("Enter the Number of the Application you want to deploy");
            // The typed number is 1-based, so 1 picks index 0. A number outside the list throws
            // IndexOutOfBoundsException and non-numeric input throws InputMismatchException, and
            // the IOException handler catches neither.
            String appId = AccountData.getId(appList.get(sc.nextInt()-1));
            ArrayList<String> workflowList = Applications.getWorkflowsList(appId,true);
            System.out.println("Enter the Number of the Workflow you want to start");
            String workflow = workflowList.get(sc.nextInt()-1);
            ArrayList<Pair<String,String>> urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("accountId",AccountData.getAccountId()));
            urlParameters.add(new Pair<>("appId",appId));
            // A workflow's other ids are read from keys made by suffixing its name: a workflow
            // named w uses w_env, w_type, w_serviceId and w_serviceName.
            urlParameters.add(new Pair<>("envId",AccountData.getId(workflow+"_env")));
            String url_str = ApiCalls.urlBuilder("http://localhost:3457/api/executions",urlParameters);
            JSONObject payload = new JSONObject();
            payload.put("orchestrationId",AccountData.getId(workflow));
            payload.put("workflowType",AccountData.getId(workflow+"_type"));
            payload.put("serviceId",AccountData.getId(workflow+"_serviceId"));
            ArrayList<Pair<String,String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("Authorization",AccountData.getToken()));
            String response = ApiCalls.sendPostRequest(url_str,payload.toString(),parameters);
            String execution = Applications.extractJson(response,"resource");
            System.out.println("Deploying "+AccountData.getId(workflow+"_serviceName"));
            System.out.println("Execution "+Applications.extractValue(execution,"uuid")
                    +": "+Applications.extractValue(execution,"status"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
