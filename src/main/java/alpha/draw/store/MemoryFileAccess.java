/*
 * Reaches MemoryFile's getFileDescriptor through reflection, looking the method up once when the
 * class loads and invoking it on each call.
 */
package alpha.draw.store;

import android.os.MemoryFile;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class MemoryFileAccess {
  /**
   * If the lookup fails, the static initializer throws, so the first use of this class fails with
   * an error.
   */
  private static final Method GET_FILE_DESCRIPTOR_METHOD =
      lookupMethod("getFileDescriptor");

  private static Method lookupMethod(String name) {
    try {
      return MemoryFile.class.getDeclaredMethod(name);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  public static FileDescriptor getFileDescriptor(final MemoryFile memoryFile) {
    // Both reflection failures are wrapped in RuntimeException, so callers need no
    // checked-exception handling.
    try {
      return (FileDescriptor) GET_FILE_DESCRIPTOR_METHOD.invoke(memoryFile);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

}
