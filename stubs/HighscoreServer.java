// Stand-in for Crank's online highscore server (not the real one): it takes the 16-byte POST that
// GameScreen.submitScore sends, keeps every score it has received, and answers with the rank of the
// score among them. Run: java stubs/HighscoreServer.java <port>   (the port of the JAD's Server-URL)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HighscoreServer {
  private static final List<Integer> scores = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      byte[] reply = answer(exchange.getRequestBody().readAllBytes());
      exchange.sendResponseHeaders(200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    System.out.println("highscore stand-in listening on localhost:" + args[0]);
  }

  // body: client id, name length, name, score, time (ints little-endian);
  // reply: length, then status 0, rank and total (ints little-endian), or a non-zero status alone
  static synchronized byte[] answer(byte[] body) {
    ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer out = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
    int nameLength = body.length > 4 ? body[4] & 0xFF : -1;
    if (nameLength < 1 || body.length != 4 + 1 + nameLength + 4 + 4) {
      out.putInt(1).put((byte) 1);
    } else {
      int score = in.getInt(5 + nameLength);
      scores.add(score);
      int rank = 1;
      for (int other : scores) {
        if (other > score) {
          rank++;
        }
      }
      out.putInt(9).put((byte) 0).putInt(rank).putInt(scores.size());
    }
    return Arrays.copyOf(out.array(), out.position());
  }
}
