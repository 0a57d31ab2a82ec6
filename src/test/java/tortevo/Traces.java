package tortevo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Reads what the recorders write: the trace file's records and the records sent to a socket. */
final class Traces {

    /** A trace path under target/ that holds no earlier trace. */
    static Path fresh(String name) throws IOException {
        Path trace = Paths.get("target", "traces", name).toAbsolutePath();
        Files.createDirectories(trace.getParent());
        Files.deleteIfExists(trace);
        return trace;
    }

    /** Each record of a trace file as "event details", without its thread and number. */
    static List<String> records(Path trace) throws IOException {
        List<String> records = new ArrayList<>();
        for (String line : Files.readAllLines(trace)) {
            String[] fields = line.split("\", \"");
            records.add((fields[3] + " " + fields[4].replaceAll("[\" ]+$", "")).trim());
        }
        return records;
    }

    /** Accepts one connection and joins every record read from it with readUTF until it closes. */
    static String received(ServerSocket server) throws IOException {
        StringBuilder records = new StringBuilder();
        try (Socket socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                records.append(in.readUTF());
            }
        } catch (EOFException end) {
            return records.toString();
        }
    }
}
