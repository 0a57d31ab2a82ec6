// Stand-in for the trace server that ControlInjectorAgent_Socket streams to: the real receiver is
// another program (a debugger that shows the trace). This one listens on the port given as its
// argument (default 5000), accepts the agent's connection, reads records with readUTF until the
// agent closes the stream, and prints each record as it arrives.
// Start: java stubs/TraceReceiver.java 5000

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TraceReceiver {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Waiting for the agent on port " + port);
            try (Socket agent = server.accept();
                    DataInputStream in = new DataInputStream(agent.getInputStream())) {
                while (true) {
                    System.out.print(in.readUTF());
                    System.out.flush();
                }
            } catch (EOFException end) {
                System.out.println("The agent closed the stream");
            }
        }
    }
}
