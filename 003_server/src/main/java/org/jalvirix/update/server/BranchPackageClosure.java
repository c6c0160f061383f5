package org.jalvirix.update.server;

import java.util.HashMap;

import org.jalvirix.storage.TypeRef;

class BranchPackageClosure extends TypeRef<HashMap<String, Object>> {
    final BranchPackage branchPackage;

    BranchPackageClosure(BranchPackage bp) {
       this.branchPackage = bp;
    }
}
