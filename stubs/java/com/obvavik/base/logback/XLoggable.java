// Stand-in for com.obvavik.base.logback.XLoggable (the server's framework): an event that an XLoggerAdaptor can log.
package com.obvavik.base.logback;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/** A structured log event: metadata plus an XML form. */
public interface XLoggable {

  /** Marks events that start or end something. */
  enum TYPE {
    /** The start of something that will end. */
    START,
    /** The end of something that started. */
    END
  }

  /**
   * Appends the event as an XML fragment.
   *
   * @param xml where to append
   * @throws IOException if thrown by the appendable
   */
  void toXMLLog(Appendable xml) throws IOException;

  /** @return the ID of the group the event applies to, if any */
  @Nullable Long getGroupID();

  /** @return the name of the group the event applies to, if any */
  @Nullable String getGroup();

  /** @return the ticket grouping related events, if any */
  @Nullable String getTicket();

  /** @return the user behind the event, if known */
  @Nullable String getUser();

  /** @return a title for the event, if any */
  @Nullable String getTitle();

  /** @return START, END or null */
  XLoggable.@Nullable TYPE getType();
}
