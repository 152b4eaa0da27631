package sample.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 10 on Jetty: an embedded server on a free port answers a request with an error. */
public class JettyErrors {
  public static void main(String[] args) throws Exception {
    Server server = new Server(0);
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
          throws java.io.IOException {
        base.setHandled(true);
        response.sendError(503, "down for maintenance");
      }
    });
    server.start();
    try {
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
      System.out.println("status " + connection.getResponseCode());
    } finally {
      server.stop();
    }
  }
}
