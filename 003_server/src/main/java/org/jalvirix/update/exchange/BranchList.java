package org.jalvirix.update.exchange;

import java.util.ArrayList;

/**
 * The branches of an app, as the BRANCHLIST request answers them.
 */
public class BranchList extends ArrayList<Branch> {

    private static final long serialVersionUID = 1L;
}
