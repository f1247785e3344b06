/*
 * Rejects automata that still have epsilon transitions, then hands the reduction to
 * Utils.reduceBestEffort with the caller's builder factory and reachability strategy.
 */
package Valbetec.internal.algorithms

import Valbetec._
import Valbetec.spi.GuardTheory
import Valbetec.internal.automata.OctoPABuilder

/**
 * Reduction of epsilon-free automata.
 */
private[Valbetec] final class Reduction[Label, Character, ParamValue] {
  /**
   * Reduces an epsilon-free automaton on a best-effort basis.
   */
  def reduce(
    aut: model.OctoPA[Label, Character, ParamValue],
    builderFactory: () => OctoPABuilder[Label, Character, ParamValue],
    semanticReachability: SemanticReachabilityStrategy[Label, Character, ParamValue]
  )(using ba: GuardTheory[Label, Character, ParamValue]): model.OctoPA[Label, Character, ParamValue] = {
    // A failed check throws IllegalArgumentException before any reduction work starts, so epsilon
    // removal must happen beforehand.
    require(aut.epsilonTransitions.isEmpty, "reduce requires an epsilon-free automaton")
    Utils.reduceBestEffort(aut, builderFactory, semanticReachability)
  }
}
