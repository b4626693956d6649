package com.fenvalix.common.error;

import com.fenvalix.common.logging.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Supplies what the app adds to a crash or bug report beside the stack trace and its own log.
 */
public interface IAdditionalDataProvider {

    Map<String, String> getAdditionalData();

    Set<Logger.LogConfig> getAdditionalLogs();
}
