package net.lanbevel.assetsstore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

public final class AssetsInjection {

  /**
   * Adds the directory to the loader's search path by calling its protected addURL through
   * reflection.
   */
  public void inject(URLClassLoader classLoader, String resourcesDirectory) {
    Method method = null;
    try {
      // getDeclaredMethod searches only the loader's runtime class, not its superclasses, so that
      // class itself must declare addURL.
      method = classLoader.getClass().getDeclaredMethod("addURL", URL.class);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    try {
      method.setAccessible(true);
      method.invoke(classLoader, Paths.get(resourcesDirectory).toFile().toURI().toURL());
    } catch (IllegalAccessException | InvocationTargetException | MalformedURLException e) {
      e.printStackTrace();
    }
  }

  public static AssetsInjection create() {
    return new AssetsInjection();
  }
}
