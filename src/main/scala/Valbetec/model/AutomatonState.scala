/*
 * Automaton state keyed by an integer id, printed as "s" plus the id.
 */
package Valbetec.model

/** Automaton state. */
case class AutomatonState(id: Int):
  override def toString: String = s"s$id"
