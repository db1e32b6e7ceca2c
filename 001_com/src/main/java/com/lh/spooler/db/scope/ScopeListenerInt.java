package com.lh.spooler.db.scope;

/**
 * Receives item-level change notifications from Scope and its subclasses.
 */
public interface ScopeListenerInt {
    public void scopeItemAdded(ScopeEvent e);
    public void scopeItemRemoved(ScopeEvent e);
    public void scopeItemUpdated(ScopeEvent e);
}
