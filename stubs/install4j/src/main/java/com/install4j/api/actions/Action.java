// Plain stand-in for the installer builder's API, which no registry serves: an action the installer runs.
package com.install4j.api.actions;

public interface Action {
}
