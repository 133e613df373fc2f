/*
 * Provides the daily index log by handing the inherited daily-log handling the listener registered
 * on IndexMaster, cast to XLoggerAdaptor.
 */
package com.obvavik.search.flint.log;

import com.obvavik.base.logback.GetDailyLog;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.search.flint.IndexMaster;

/**
 * Provides the daily log of the index listener.
 */
@PublicAPI
public final class GetDailyIndexLog extends GetDailyLog {

  @Override
  public XLoggerAdaptor getLogger() {
    return (XLoggerAdaptor) IndexMaster.getInstance().getListener();
  }

}
