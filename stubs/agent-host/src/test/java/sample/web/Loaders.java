package sample.web;

import org.apache.felix.framework.BundleWiringImpl;

/**
 * Job 12: an OSGi bundle's class loader (Felix) and a plug-in loader that loads nothing itself are asked for an agent
 * class and for a JDK class.
 */
public class Loaders {
  /** A loader that finds no class at all. */
  static class PluginLoader extends ClassLoader {
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      throw new ClassNotFoundException(name);
    }
  }

  public static void main(String[] args) {
    ClassLoader bundle = new BundleWiringImpl.BundleClassLoader(null, Loaders.class.getClassLoader(), null);
    for (ClassLoader loader : new ClassLoader[] {bundle, new PluginLoader()}) {
      for (String name : new String[] {"com.welbezo.bugtale.agent.a.h.RO", "java.lang.String"}) {
        try {
          Class<?> type = loader.loadClass(name);
          System.out.println(name + " from " + (type.getClassLoader() == null ? "boot" : type.getClassLoader()));
        } catch (Throwable e) {
          System.out.println(name + " failed " + e.getClass().getSimpleName());
        }
      }
    }
  }
}
