/*
 * Builds the harness command with login, app and deploy subcommands, then runs only the last
 * command named on the command line.
 */
import picocli.CommandLine;

@CommandLine.Command(name="harness")
public class Harness implements Runnable {
    public static void main(String[] args) {
        CommandLine commandLine = new CommandLine(new Harness());
        commandLine.addSubcommand("login", new Login());
        commandLine.addSubcommand("app", new Applications());
        commandLine.addSubcommand("deploy",new Deploy());
        commandLine.parseWithHandler(new CommandLine.RunLast(), args);
    }
    @Override
    public void run(){
        // Runs when no subcommand is given.
        System.out.println("The popular harness command");
    }

}
