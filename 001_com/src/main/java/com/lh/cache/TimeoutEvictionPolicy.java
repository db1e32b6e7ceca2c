package com.lh.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.eviction.LRUPolicy;

/**
 * LRU eviction where visits don't refresh a node, so nodes are evicted by age since insertion.
 */
public class TimeoutEvictionPolicy
extends LRUPolicy
{
   public void nodeVisited(Fqn aNodeFqn)
   {
      // auf die Aktualisierung der LRU-Liste wird hier bewusst verzichtet...
      return;
   }

}
