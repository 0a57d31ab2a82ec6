/*
 * Drives the static recorders directly in this JVM: jiveBciSetup with a trace path and a write
 * count, jiveBciLog with details, event, source file and thread, then jiveBciFinish. The test then
 * compares the file's records and, for the socket recorder, what a local server received. Each
 * test sets up on a fresh path before logging and finishes afterwards.
 */
package tortevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static tortevo.Traces.fresh;
import static tortevo.Traces.received;
import static tortevo.Traces.records;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The record calls that other instrumentation makes on ControlInjector_InMemory(_Socket). */
class RecordCallsTest {

    /**
     * A call resolved by the method it enters, then a call held back until its object is initialized,
     * while a method entered meanwhile is written at once.
     */
    static final String[][] CALLS = {
        {"caller=Main.main,target=@@@", "Method Call", "Main.java"},
        {"Main.run", "Method Entered", "Main.java"},
        {"caller=Main.run,target=@@@", "Method Call", "Main.java"},
        {"*jive_uid*", "Method Entered", "C.java"},
        {"caller=*jive_uid*,target=C.init", "Method Call", "C.java"},
        {"C.init", "Method Entered", "C.java"},
        {"obj=*jive_uid*,field=x", "Field Write", "C.java"},
        {"C#9", "Object Initialized", "C.java"},
    };

    /**
     * The first call's @@@ takes the next entered method, Main.run. The second call's @@@ takes
     * *jive_uid*, so that call, the entry of *jive_uid*, the call from it and the field write are
     * all held back, while C.init, entered meanwhile, is written first. Object Initialized C#9
     * then puts C#9 in place of *jive_uid* in the held records, which follow in order, and its own
     * record is not written.
     */
    static final List<String> RESOLVED = List.of(
            "System Start",
            "Method Call caller=Main.main,target=Main.run",
            "Method Entered Main.run",
            "Method Entered C.init",
            "Method Call caller=Main.run,target=C#9",
            "Method Entered C#9",
            "Method Call caller=C#9,target=C.init",
            "Field Write obj=C#9,field=x",
            "System End");

    @Test
    void heldBackRecordsAreWrittenInOrderOnceResolved() throws IOException {
        Path trace = fresh("calls.csv");
        ControlInjector_InMemory.jiveBciSetup(trace.toString(), "false", 1);
        for (String[] call : CALLS) {
            ControlInjector_InMemory.jiveBciLog(call[0], call[1], call[2], "main");
        }
        ControlInjector_InMemory.jiveBciFinish();
        assertEquals(RESOLVED, records(trace));
    }

    @Test
    void socketRecorderSendsTheRecordsItWrites() throws IOException {
        Path trace = fresh("calls-socket.csv");
        // With a backlog of one on loopback, setup's connection waits until received accepts it
        // after jiveBciFinish.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ControlInjector_InMemory_Socket.jiveBciSetup(trace.toString(), "false", 1,
                    server.getInetAddress().getHostAddress(), server.getLocalPort());
            for (String[] call : CALLS) {
                ControlInjector_InMemory_Socket.jiveBciLog(call[0], call[1], call[2], "main");
            }
            ControlInjector_InMemory_Socket.jiveBciFinish();
            assertEquals(RESOLVED, records(trace));
            // System Start goes to the file alone.
            assertEquals(Files.readString(trace).replaceFirst(".*\n", ""), received(server));
        }
    }

    @Test
    void recordsAreWrittenInBatchesOfTheWriteCount() throws IOException {
        Path trace = fresh("batches.csv");
        ControlInjector_InMemory.jiveBciSetup(trace.toString(), "false", 3);
        ControlInjector_InMemory.jiveBciLog("a", "Field Write", "A.java", "main");
        ControlInjector_InMemory.jiveBciLog("b", "Field Write", "A.java", "main");
        // Two records are below the write count of 3, so nothing is on disk yet.
        assertFalse(Files.exists(trace));
        ControlInjector_InMemory.jiveBciLog("c", "Field Write", "A.java", "main");
        ControlInjector_InMemory.jiveBciLog("d", "Field Write", "A.java", "main");
        // After four calls, the first batch (System Start and records a to c) has been written,
        // while d is held until jiveBciFinish writes it along with System End.
        assertEquals(List.of("System Start", "Field Write a", "Field Write b", "Field Write c"), records(trace));
        ControlInjector_InMemory.jiveBciFinish();
        assertEquals(List.of("System Start", "Field Write a", "Field Write b", "Field Write c", "Field Write d",
                "System End"), records(trace));
    }
}
