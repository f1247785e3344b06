package Valbetec.internal.algorithms

import Valbetec.internal.automata.{AutomatonNormalization, OctoPABuilder}
import Valbetec.model.{AutomatonState, OctoPA}
import Valbetec.spi.GuardTheory

/**
 * A utility class for splitting automata
 */
private[Valbetec] class AutomatonSplit[Label, Character, ParamValue](
    using @scala.annotation.unused lattice: GuardTheory[Label, Character, ParamValue]
) {
  
  /**
   *Splits an automaton into two halves at a chosen internal state.
   *
   *The prefix automaton keeps the original initial state and makes splitState the only accepting state.
   *The suffix automaton makes splitState the new initial state and keeps the original accepting states.
   */
  def split(
      aut: OctoPA[Label, Character, ParamValue],
      splitState: AutomatonState,
      prefixBuilder: OctoPABuilder[Label, Character, ParamValue],
      suffixBuilder: OctoPABuilder[Label, Character, ParamValue],
  ): (OctoPA[Label, Character, ParamValue], OctoPA[Label, Character, ParamValue]) = {
    // Every state must be in aut, or the mirror lookups in build would fail.
    require(aut.states.contains(splitState), s"splitState $splitState is not a state of the automaton")

    //Rebuilds one automaton fragment, eliminating epsilon transitions before sealing it
    def build(
        builder: OctoPABuilder[Label, Character, ParamValue],
        initial: AutomatonState,
        finals: Seq[AutomatonState],
    ): OctoPA[Label, Character, ParamValue] = {
      // Initial and final states are replaced before epsilon elimination, so closures are taken
      // against the fragment's own endpoints; distinct drops a repeated final.
      val graph =
        AutomatonNormalization.eliminateEpsilon(
          AutomatonNormalization.snapshot(aut).copy(
            initialState = initial,
            finalStates = finals.toVector.distinct,
          )
        )
      val mirror = graph.states.map(state => state -> builder.newState).toMap
      builder.setInitialState(mirror(graph.initialState))
      graph.transitions.foreach { case (p, lbl, q) =>
        builder.addTransition(mirror(p), lbl, mirror(q))
      }
      builder.setAccepting(graph.finalStates.map(mirror))
      builder.result(eliminateEpsilon = false)
    }

    // Both fragments rebuild the whole of aut, so each needs its own builder.
    val prefix = build(prefixBuilder, aut.initialState, Seq(splitState))
    val suffix = build(suffixBuilder, splitState, aut.finalStates)
    (prefix, suffix)
  }

}
