// Plain stand-in for the installer builder's API, which no registry serves: what the installer hands an action: variables, folders, messages, progress.
package com.install4j.api.context;

import java.io.File;

public interface Context {

    String getApplicationId();

    File getContentDirectory();

    String getMessage(String key);

    String getMessage(String key, Object... arguments);

    ProgressInterface getProgressInterface();

    Object getVariable(String variableName);

    void handleCriticalException(Throwable e);

    void setVariable(String variableName, Object value);
}
