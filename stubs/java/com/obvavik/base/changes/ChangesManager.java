// Stand-in for com.obvavik.base.changes.ChangesManager (the server's framework): the registry of change listeners.
package com.obvavik.base.changes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registry of the listeners that the server notifies when content changes. */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  private static final List<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  private ChangesManager() {}

  /**
   * Registers a listener to be notified of changes.
   *
   * @param listener the listener
   */
  public static void registerListener(ChangesListener listener) {
    LISTENERS.add(listener);
    LOGGER.debug("Registered changes listener {}", listener.getClass().getName());
  }

  /** @return the registered listeners, in registration order (a snapshot) */
  public static List<ChangesListener> getListeners() {
    return List.copyOf(LISTENERS);
  }
}
