// Plain stand-in for the installer builder's API, which no registry serves: a type the installer context names.
package com.install4j.api.beans;

public interface ExternalFile {
}
