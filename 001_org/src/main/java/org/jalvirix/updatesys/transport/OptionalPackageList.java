package org.jalvirix.updatesys.transport;

import java.util.ArrayList;

/**
 * Data format for a list of optional packages
 * 
 */
public class OptionalPackageList extends ArrayList<OptionalPackage> {

}
