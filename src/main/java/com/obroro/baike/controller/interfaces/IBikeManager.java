/*
 * Generic contract to add a batch of M items with one MA value, clear them, and expose a K-to-T
 * map.
 */
package com.obroro.baike.controller.interfaces;

import java.util.HashMap;
import java.util.List;

public interface IBikeManager<K,T,M,MA> {
    public void addBikeOptiption(List<M> newBikes, MA optiption);
    public void clearBike();
    public HashMap<K, T> getMarkerMap();
}
