/*
 * Drives the command line end to end. Before any test, it points user.home at a temporary
 * directory so the credentials file is written there, starts a Python server script and waits
 * until its port accepts connections. Each command test calls run, which swaps the standard
 * streams, feeds the typed input and captures everything printed. The listing and deploy tests log
 * in first so a token file exists, and the last three tests call the static helpers directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs each command through Harness.main against the stand-in server in stubs/.
 */
class HarnessTest {
    @TempDir
    static Path home;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        // Set before any test runs, so every call to AccountData.getTokenFile resolves inside the
        // temporary directory rather than the real home.
        System.setProperty("user.home", home.toString());
        server = new ProcessBuilder("python3", "stubs/api_server.py")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 100 times with a 100 ms pause between tries, about ten seconds in
        // all, and returns on the first connection that succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", 3457)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * Runs the program with the input handed out one line per read, as a terminal does, and
     * returns what it printed to standard output and standard error.
     */
    static String run(String input, String... args) {
        byte[] typed = input.getBytes();
        InputStream in = new InputStream() {
            int position;
            @Override
            public int read() {
                return position < typed.length ? typed[position++] : -1;
            }
            // Hands back at most one line per call. For input "1\n1\n" and any large buffer, it
            // returns 2 bytes, then 2 bytes, then -1, so a reader that buffers ahead still
            // receives only the line it is currently asking for.
            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (position >= typed.length) {
                    return -1;
                }
                int count = 0;
                while (count < length && position < typed.length) {
                    buffer[offset + count++] = typed[position];
                    if (typed[position++] == '\n') {
                        break;
                    }
                }
                return count;
            }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setIn(in);
        // Standard error goes into the same buffer, so stack traces and error messages appear in
        // the returned text next to normal output.
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(output, true));
        // The finally block restores the original streams even when main throws, which happens in
        // the failed-login case.
        try {
            Harness.main(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return output.toString();
    }

    static String login() {
        // The two typed lines answer the -u and -p options, and later tests depend on this run
        // having saved the credentials file.
        return run("alice\nalice-pass\n", "login", "-u", "-p");
    }

    @Test
    void bannerWithoutSubcommand() {
        assertTrue(run("").contains("The popular harness command"));
    }

    @Test
    void loginSavesAndPrintsToken() throws IOException {
        String output = login();
        // The saved file holds the account id on its first line and the token on its second, and
        // the printed output must show that token after a Bearer prefix.
        List<String> saved = Files.readAllLines(Path.of(AccountData.getTokenFile()));
        assertEquals("acc-alpha", saved.get(0));
        assertTrue(output.contains("Bearer " + saved.get(1)), output);
    }

    @Test
    void loginFailures() {
        // Deleting the file first makes the exists check meaningful: a rejected password must not
        // leave a credentials file behind.
        new File(AccountData.getTokenFile()).delete();
        assertThrows(CommandLine.ExecutionException.class, () -> run("alice\nwrong\n", "login", "-u", "-p"));
        assertFalse(new File(AccountData.getTokenFile()).exists());
        assertTrue(run("alice\n", "login", "-u").contains("Re-enter the Credentials"));
    }

    @Test
    void listApplications() {
        login();
        String output = run("", "app", "-l");
        assertTrue(output.contains("1. shop\n2. billing"), output);
        assertFalse(output.contains("blog"), output);
    }

    @Test
    void listWorkflowsOfChosenApplication() {
        login();
        // The input 2 picks the second listed application, so only that application's workflows
        // may appear.
        String output = run("2\n", "app", "-w");
        assertTrue(output.contains("WorkFlows:\n1. billing-canary\n2. billing-blue-green"), output);
        assertFalse(output.contains("shop-rolling"), output);
    }

    @Test
    void deployStartsChosenWorkflow() {
        login();
        String output = run("1\n1\n", "deploy");
        assertTrue(output.contains("Deploying shop-frontend"), output);
        // The (?s) flag lets .* cross newlines, so the execution line may sit anywhere in the
        // output, and its id must be exactly 32 lowercase hex characters.
        assertTrue(output.matches("(?s).*Execution [0-9a-f]{32}: RUNNING.*"), output);
    }

    @Test
    void extractsFromJsonText() {
        assertEquals("u1", Applications.extractValue("{\"name\":\"abc\",\"uuid\":\"u1\"}", "uuid"));
        assertEquals("{\"uuid\":\"x\",\"n\":{\"a\":\"b\"}}",
                Applications.extractJson("{\"resource\":{\"uuid\":\"x\",\"n\":{\"a\":\"b\"}},\"o\":{}}", "resource"));
        ArrayList<String> blocks = Applications.extractJsonArray("{\"response\":[{\"a\":{\"b\":1}},{\"c\":2}]}", "response");
        assertEquals(List.of("{\"a\":{\"b\":1}}", "{\"c\":2}"), blocks);
    }

    @Test
    void urlBuilderEndsEveryPairWithAmpersand() {
        ArrayList<Pair<String,String>> pairs = new ArrayList<>();
        // An empty list still yields the question mark, and every pair, the last included, is
        // followed by an ampersand.
        assertEquals("x?", ApiCalls.urlBuilder("x", pairs));
        pairs.add(new Pair<>("a", "1"));
        pairs.add(new Pair<>("b", "2"));
        assertEquals("x?a=1&b=2&", ApiCalls.urlBuilder("x", pairs));
    }

    @Test
    void credentialsRoundTripAddsBearerOnce() throws IOException {
        AccountData.setAccountId("A");
        AccountData.setToken("T");
        ApiCalls.saveCredentials();
        // Reading the file twice checks that the Bearer prefix is applied once rather than
        // stacked, giving "Bearer T" and not "Bearer Bearer T".
        ApiCalls.getCredentials();
        ApiCalls.getCredentials();
        assertEquals("A", AccountData.getAccountId());
        assertEquals("Bearer T", AccountData.getToken());
    }
}
