/*
 * Each test starts demo.Main in a child JVM under a packaged agent jar, with an agent argument
 * string of semicolon-separated fields that begins with a config path and a trace file name. It
 * then checks what the program printed, the records of its trace and, where used, the agent's log
 * or a listening socket. run launches the child and fails the test on a nonzero exit, and entered
 * reads back the trace from the same per-test folder, so each test passes one folder name to both.
 */
package tortevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tortevo.Traces.received;
import static tortevo.Traces.records;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Traces demo.Main in a child JVM started with a packaged agent jar, as users start it. */
class AgentIT {

    /**
     * Made absolute so that jar, classpath and config paths still hold in a child JVM whose
     * working folder lies below target.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    static final Path CONFIGS = TARGET.resolve("test-classes/demo");

    /**
     * With no program arguments, pick gets false, so the run builds a Main$Part and not a second
     * Main.
     */
    static final List<String> PACKAGE_TRACE = List.of("System Start", "Main.main", "Main.<init>", "Main.area",
            "Main.pick", "Main$Part.<init>", "System End");

    /** Runs demo.Main under the agent in a fresh folder of target/it and returns what it printed. */
    static String run(String name, String jar, String agentArgs) throws IOException, InterruptedException {
        Path dir = TARGET.resolve("it").resolve(name);
        Files.createDirectories(dir);
        Files.deleteIfExists(dir.resolve("trace.csv"));
        // The trace name in agentArgs is relative, so setting the working folder puts the trace
        // and ControlLog0.log in target/it/<name>.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + TARGET.resolve(jar) + "=" + agentArgs,
                "-cp", TARGET.resolve("test-classes").toString(), "demo.Main")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that prints a lot cannot block
        // on a full pipe, and stderr is merged in so agent errors show in the assertion message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /** The records of a run's trace, each entered method shown by its name alone. */
    static List<String> entered(String name) throws IOException {
        // Method-entry records carry this prefix, so stripping it turns one into a bare name such
        // as Main.area, while System Start and System End pass through unchanged.
        return records(TARGET.resolve("it").resolve(name).resolve("trace.csv")).stream()
                .map(record -> record.replace("Field Write context = cfi,currentMethod=", ""))
                .collect(Collectors.toList());
    }

    @Test
    void fileAgentTracesEveryEnteredMethod() throws Exception {
        String output = run("package", "control-injector-agent.jar", CONFIGS.resolve("package.conf") + ";trace.csv");
        // Main(3).area() is 3 * 3 = 9, and pick(false) returns a Part.
        assertEquals("9\nPart\n", output);
        assertEquals(PACKAGE_TRACE, entered("package"));
        assertTrue(Files.isRegularFile(TARGET.resolve("it/package/bci_cfi/demo/Main.class")));
    }

    /**
     * Each config runs in a folder named after it; class.conf reaches Main's own methods but not
     * Main$Part.<init>, and method.conf reaches only main and area.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "class.conf  | System Start, Main.main, Main.<init>, Main.area, Main.pick, System End",
        "method.conf | System Start, Main.main, Main.area, System End"})
    void classAndMethodEntriesChooseWhatReports(String config, String expected) throws Exception {
        run(config, "control-injector-agent.jar", CONFIGS.resolve(config) + ";trace.csv");
        assertEquals(List.of(expected.split(", ")), entered(config));
    }

    @Test
    void malformedConfigLineIsWarnedAboutAndSkipped() throws Exception {
        Path config = Files.createDirectories(TARGET.resolve("it/malformed")).resolve("trace.conf");
        // The first line lacks a prefix such as method:, so it is the one warned about, while the
        // second line still selects Main.main.
        Files.write(config, List.of("demo.Main", "method:demo.Main.main"));
        run("malformed", "control-injector-agent.jar", config + ";trace.csv");
        assertEquals(List.of("System Start", "Main.main", "System End"), entered("malformed"));
        assertTrue(Files.readString(TARGET.resolve("it/malformed/ControlLog0.log"))
                .contains("Incorrect format found for instrumentation config - demo.Main"));
    }

    @Test
    void missingConfigStopsTheJvmBeforeMain() throws Exception {
        // The config path is empty; the child still exits with 0, but it prints only the agent's
        // message, with no 9 from main.
        String output = run("missing", "control-injector-agent.jar", ";trace.csv");
        assertEquals("Provide the package or class name(s) to instrument\n", output);
        assertFalse(Files.exists(TARGET.resolve("it/missing/trace.csv")));
    }

    @Test
    void aTraceFileOrServerThatCannotBeOpenedDoesNotStopTheProgram() throws Exception {
        // run asserts that the program ended normally.
        run("no-folder", "control-injector-agent.jar", CONFIGS.resolve("package.conf") + ";absent/trace.csv");
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the socket agent cannot connect, yet its file trace stays complete.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        run("no-server", "control-injector-agent-socket.jar",
                CONFIGS.resolve("package.conf") + ";trace.csv;;;localhost;" + port);
        assertEquals(PACKAGE_TRACE, entered("no-server"));
    }

    @Test
    void debugLogsTheAgentAndSysEndFalseLeavesOutSystemEnd() throws Exception {
        // The third field, true, turns on the agent's debug log, and the fifth, false, drops the
        // System End record.
        run("debug", "control-injector-agent.jar", CONFIGS.resolve("class.conf") + ";trace.csv;true;1;false");
        assertEquals(List.of("System Start", "Main.main", "Main.<init>", "Main.area", "Main.pick"), entered("debug"));
        assertTrue(Files.readString(TARGET.resolve("it/debug/ControlLog0.log")).contains("Got class - demo/Main"));
    }

    @Test
    void socketAgentStreamsEveryRecordToTheTraceServer() throws Exception {
        // The server is bound before the child starts, so the agent's connection waits in the
        // backlog until received accepts it after the child has exited.
        try (ServerSocket server = new ServerSocket(0)) {
            run("socket", "control-injector-agent-socket.jar",
                    CONFIGS.resolve("package.conf") + ";trace.csv;;;localhost;" + server.getLocalPort());
            assertEquals(PACKAGE_TRACE, entered("socket"));
            // Every record after System Start is sent, System End included.
            assertEquals(Files.readString(TARGET.resolve("it/socket/trace.csv")).replaceFirst(".*\n", ""),
                    received(server));
        }
    }
}
