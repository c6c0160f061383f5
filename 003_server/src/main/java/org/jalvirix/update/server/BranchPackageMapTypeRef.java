package org.jalvirix.update.server;

import java.util.HashMap;

import org.jalvirix.storage.TypeRef;

/**
 * The type of a JSON object read as a map of its keys, for a branch package.
 */
class BranchPackageMapTypeRef extends TypeRef<HashMap<String, Object>> {
    final BranchPackage branchPackage;

    BranchPackageMapTypeRef(BranchPackage bp) {
       this.branchPackage = bp;
    }
}
