package de.welreren.spooler.dao.queue;

/**
 * Result of a move operation on a queue item
 * 
 */
public class MoveResult {

    private final int oldIndex; // previous position of the item
    private final int newIndex; // new position of the item

    public MoveResult(int aOldIndex, int aNewIndex) {
        super();
        oldIndex = aOldIndex;
        newIndex = aNewIndex;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }

    /**
     * With oldIndex 0 and newIndex 0, for example when moving up the head item, this reports no
     * move.
     */
    public boolean isMoved() {
        return (oldIndex != newIndex);
    }

}
