// Stand-in for the time-tracking server's announcement on the network, which this project can't have:
// it sends the UDP datagram "KLARIS_SERVER:<address>" to port 5005 of that address about once a second,
// until stopped. Run it as: java stubs/KlarisServer.java [address]   (the address defaults to 127.0.0.1)
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class KlarisServer {
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        byte[] message = ("KLARIS_SERVER:" + address).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(message, message.length, InetAddress.getByName(address), 5005);
            while (true) {
                socket.send(packet);
                Thread.sleep(1000);
            }
        }
    }
}
