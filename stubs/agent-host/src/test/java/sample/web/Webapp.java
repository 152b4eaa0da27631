package sample.web;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

/** Job 11: two servlets of a webapp whose manifest names its deployment are initialized by the container. */
public class Webapp extends GenericServlet {
  @Override
  public void service(ServletRequest request, ServletResponse response) {
  }

  public static void main(String[] args) throws Exception {
    String manifest = "Manifest-Version: 1.0\nDeployment-Name: shop\n\n";
    ServletContext context = (ServletContext) Proxy.newProxyInstance(Webapp.class.getClassLoader(),
        new Class[] {ServletContext.class}, (proxy, method, arguments) ->
            method.getName().equals("getResourceAsStream") && "META-INF/MANIFEST.MF".equals(arguments[0])
                ? new ByteArrayInputStream(manifest.getBytes()) : null);
    ServletConfig config = (ServletConfig) Proxy.newProxyInstance(Webapp.class.getClassLoader(),
        new Class[] {ServletConfig.class}, (proxy, method, arguments) ->
            method.getName().equals("getServletContext") ? context : null);
    new Webapp().init(config);
    new Webapp().init(config);
    System.out.println("initialized");
  }
}
