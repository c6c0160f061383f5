// Plain stand-in for the installer builder's API, which no registry serves: the progress and messages the installer shows.
package com.install4j.api.context;

public interface ProgressInterface {

    void setPercentCompleted(int percent);

    void setStatusMessage(String message);

    void setDetailMessage(String message);

    void setIndeterminateProgress(boolean indeterminateProgress);
}
