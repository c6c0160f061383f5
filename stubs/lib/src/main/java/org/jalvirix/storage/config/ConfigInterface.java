// Stand-in for the outside utility library: the base of every config interface that JsonConfig implements.
package org.jalvirix.storage.config;

import org.jalvirix.storage.config.handler.StorageHandler;

public interface ConfigInterface {

    StorageHandler<?> _getStorageHandler();
}
