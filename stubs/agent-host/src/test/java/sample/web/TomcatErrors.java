package sample.web;

import org.apache.catalina.connector.Response;

/** Job 10 on Tomcat: a response made as the connector makes it sends a redirect status and then an error. */
public class TomcatErrors {
  public static void main(String[] args) throws Exception {
    new Response(new org.apache.coyote.Response()).sendError(302, "moved");
    Response response = new Response(new org.apache.coyote.Response());
    response.sendError(404, "no such page");
    System.out.println("status " + response.getStatus());
  }
}
