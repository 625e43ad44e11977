/*
 * An Observable whose alert calls set the changed flag first, since notifyObservers does nothing
 * without it.
 */
package com.welnonix.syncapp.observables;

import java.util.Observable;

public class Event extends Observable {
    public void alert(Object obj) {
        setChanged();
        notifyObservers(obj);
    }
    
    public void alert() {
        setChanged();
        notifyObservers();
    }
}
