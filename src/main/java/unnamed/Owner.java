package unnamed;

/**
 * The record enumeration behind DisplayRefresher and OrderComparator: the supplier gives the sort
 * order, and refresh marks the enumeration to be read again after a record change.
 */
final class Owner {
    IntSupplier idSupplier;
    private int changes;

    Owner(IntSupplier idSupplier) {
        this.idSupplier = idSupplier;
    }

    final void refresh() {
        changes++;
    }
}
