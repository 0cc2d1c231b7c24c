/*
 * Adds a directory to a URLClassLoader's search path by reflectively calling its protected addURL,
 * so resources under it load through that loader. Failures are printed and the method returns
 * without throwing.
 */
package net.lanbevel.assetsstore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

public final class AssetsInjection {

  public void inject(URLClassLoader classLoader, String resourcesDirectory) {
    Method method = null;
    try {
      // getDeclaredMethod searches only the class it is asked on: the loader's runtime class first,
      // then URLClassLoader, which declares addURL for every subclass.
      method = classLoader.getClass().getDeclaredMethod("addURL", URL.class);
    } catch (NoSuchMethodException e) {
      try {
        // Reached when the loader is a subclass that does not redeclare addURL itself.
        method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      } catch (NoSuchMethodException exception) {
        exception.printStackTrace();
        return;
      }
    }
    try {
      // addURL is protected, so access must be opened before invoke.
      method.setAccessible(true);
      // File.toURI makes relative paths absolute against the working directory and adds a trailing
      // slash only if the directory exists, which URLClassLoader needs to read it as a directory.
      method.invoke(classLoader, Paths.get(resourcesDirectory).toFile().toURI().toURL());
    } catch (IllegalAccessException | InvocationTargetException | MalformedURLException e) {
      e.printStackTrace();
    }
  }

  public static AssetsInjection create() {
    return new AssetsInjection();
  }
}
