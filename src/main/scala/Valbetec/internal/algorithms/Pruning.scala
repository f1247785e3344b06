package Valbetec.internal.algorithms

import Valbetec.model.OctoPA
import Valbetec.internal.automata.OctoPABuilder

/** Removes the states of an epsilon-free automaton that are not live, unless all of them are. */
private[Valbetec] class Pruning[Label, Character, ParamValue] {
  def prune(
      aut: OctoPA[Label, Character, ParamValue],
      builderFactory: () => OctoPABuilder[Label, Character, ParamValue],
  ): OctoPA[Label, Character, ParamValue] = {
    // Liveness here ignores epsilon moves, so the input must be epsilon-free.
    require(aut.epsilonTransitions.isEmpty, "prune requires an epsilon-free automaton")

    val live = Utils.liveStates(aut)
    // When every state is live the input itself is returned, without a rebuild.
    if (live.size == aut.states.size) aut
    else Utils.pruneUnreachable(aut, builderFactory())
  }
}
