/*
 * Stage of a template transition, passed to the navigation update methods.
 */
package app.keyboard;

public enum Phase
{
  Before,
  During,
  After;
  
  private Phase() {}
}
