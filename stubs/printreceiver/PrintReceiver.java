// Stand-in for the PC print receiver that the tcpIpAlert job sends a cheque image to (a device that
// can't be had here). It listens on TCP port 9002; for each connection it reads the bytes until the
// sender pauses, writes them to a new file in the folder named on the command line, answers one line
// and closes.
// java -cp target/classes printreceiver.PrintReceiver <folder>
package printreceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class PrintReceiver {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        ServerSocket server = new ServerSocket(9002);
        System.out.println("listening on port 9002, saving into " + folder);
        for (int count = 1; ; count++) {
            Socket s = server.accept();
            s.setSoTimeout(500);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            InputStream in = s.getInputStream();
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            } catch (SocketTimeoutException pause) {
                // the sender keeps its socket open while it waits for the reply
            }
            File file = new File(folder, "print-" + System.currentTimeMillis() + "-" + count + ".dat");
            File part = new File(folder, file.getName() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                data.writeTo(out);
            }
            part.renameTo(file);
            System.out.println("received " + data.size() + " bytes into " + file);
            OutputStream reply = s.getOutputStream();
            reply.write(("received " + data.size() + " bytes\n").getBytes("UTF-8"));
            reply.flush();
            s.close();
        }
    }
}
