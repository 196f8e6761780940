/*
 * Stand-in for the game's score server, the host that MenuCanvas.sendScore names; that server is
 * not rebuilt here. A small HTTP server on this machine, on the JDK's own HTTP server: it answers
 * GET /score.php, prints each `a` value it receives on a line of its own ("a=<value>") and replies
 * with a short body. It decodes nothing: the encoding is the game's.
 *
 * Start it with its port (0 takes a free one; the port is printed):  java stubs/ScoreServer.java 8099
 * The game reaches it through the JVM's HTTP proxy setting, with no change to its code:
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/score.php", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        String query = exchange.getRequestURI().getRawQuery();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
          if (pairs[i].startsWith("a="))
          {
            System.out.println(pairs[i]);
          }
        }
        System.out.flush();
        byte[] body = "OK".getBytes("US-ASCII");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    System.out.println("score server listening on port " + server.getAddress().getPort());
  }
}
