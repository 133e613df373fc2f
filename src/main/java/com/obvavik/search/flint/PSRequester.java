/*
 * Holds who asked for an indexing job: a process name and, optionally, a group name. Each instance
 * gets an ID made by hashing the string form of System.nanoTime(), and cloneForGroup gives a copy
 * for a named group that keeps the process but has a new ID.
 */
package com.obvavik.search.flint;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Requester;

/**
 * Requester information identifying the indexing process and optionally the group.
 */
public class PSRequester extends Requester {

  private final String process;

  private final @Nullable String groupName;

  /**
   * No group is set, so getGroupName returns null until cloneForGroup is used.
   */
  public PSRequester(String process) {
    super(Integer.toString(Long.toString(System.nanoTime()).hashCode()));
    this.process = process;
    this.groupName = null;
  }

  private PSRequester(String groupname, String process) {
    super(Integer.toString(Long.toString(System.nanoTime()).hashCode()));
    this.groupName = groupname;
    this.process  = process;
  }

  public @Nullable String getGroupName() {
    return this.groupName;
  }

  public String getProcess() {
    return this.process;
  }

  public PSRequester cloneForGroup(String groupName) {
    return new PSRequester(groupName, this.process);
  }

}
