/*
 * Merchant marked with id "-1" that wraps another merchant, which getParent returns.
 */
package de.calrorix.customer.views;

import de.calrorix.customer.backend.models.Merchant;

public class DeletedMerchant extends Merchant {

    Merchant parent;

    public Merchant getParent() {
        return parent;
    }

    public DeletedMerchant(Merchant parent) {
        super();
        this.parent = parent;
        setId("-1");
    }
}
