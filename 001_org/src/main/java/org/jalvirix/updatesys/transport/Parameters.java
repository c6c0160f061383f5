package org.jalvirix.updatesys.transport;

/**
 * Names of the fixed query parameters of each request.
 */
public enum Parameters {
    rt,
    jn,
    pv,
    uid,
    pkh,
    app,
    os,
    arch,
    os64,
    jvm64
}
