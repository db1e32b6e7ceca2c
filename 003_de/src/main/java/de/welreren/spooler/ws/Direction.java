package de.welreren.spooler.ws;

/**
 * Direction in which a job is moved inside a printer queue.
 */
public enum Direction {
  /**
   * The declared order fixes ordinal() and values(); reordering changes both.
   */
  TOP, UP, DOWN, BOTTOM
}
