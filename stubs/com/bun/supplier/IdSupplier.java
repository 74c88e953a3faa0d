// Stand-in for the older MSA OAID SDK's id supplier.
package com.bun.supplier;

public interface IdSupplier {

    String getOAID();
}
