package Valbetec.internal.algorithms

import Valbetec._
import Valbetec.spi.GuardTheory
import Valbetec.internal.automata.OctoPABuilder

import scala.annotation.unused

/**
 * This class provides an operation to reverse a OctoPA,
 * so that L(reverse(A)) = reverse(L(A)).
 */
private[Valbetec] class Reversal[Label, Character, ParamValue](
    using @unused lattice: GuardTheory[Label, Character, ParamValue]
  ) {

  /** Reverses the input by mirroring all transitions; labels are kept unchanged. */
  def reverse(
    aut: model.OctoPA[Label, Character, ParamValue],
    builder: OctoPABuilder[Label, Character, ParamValue],
    eliminateEpsilon: Boolean = true
  ): model.OctoPA[Label, Character, ParamValue] = {
    val mirror: Map[model.AutomatonState, model.AutomatonState] = aut.states.map(s => s -> builder.newState).toMap

    // One fresh initial state with epsilon moves to every mirrored final state covers several
    // final states. With no finals, the result accepts nothing.
    val newInit = builder.newState
    builder.setInitialState(newInit)
    aut.finalStates.foreach(f => builder.addEpsilonTransition(newInit, mirror(f)))

    // Every transition is flipped, so a forward path in the result spells an input word backwards.
    aut.transitions.foreach { case (p, lbl, q) => builder.addTransition(mirror(q), lbl, mirror(p)) }
    aut.epsilonTransitions.foreach { case (p, q) => builder.addEpsilonTransition(mirror(q), mirror(p)) }

    builder.setAccepting(List(mirror(aut.initialState)))

    builder.result(eliminateEpsilon)
  }
}
