/*
 * Builds the union of two OctoPA automata into a caller-supplied builder. union picks one of two
 * constructions: when epsilon elimination is wanted and neither operand has epsilon moves, a fresh
 * initial state gets copies of both old initial states' outgoing transitions; otherwise the fresh
 * initial state reaches both old initial states by epsilon moves. Both constructions first map
 * every operand state to a fresh builder state, so the two operands' states never collide.
 * directAutomataUnion first passes both operands and a forked builder to renameParameters, then
 * unions the first operand with that result.
 */
package Valbetec.internal.algorithms

import scala.annotation.unused

import Valbetec.spi.*
import Valbetec.model.*
import Valbetec.internal.automata.*
import Utils.renameParameters

/**
 * No method of this class reads the given GuardTheory.
 */
private[Valbetec] class Union[Label, Character, ParamValue](using
                                                            @unused private[this] val lattice: GuardTheory[Label, Character, ParamValue]
                                                          ) {

  private def populateEpsilonFreeUnion(aut1: OctoPA[Label, Character, ParamValue],
                                       aut2: OctoPA[Label, Character, ParamValue],
                                       builder: OctoPABuilder[Label, Character, ParamValue]): Unit = {
    // Only labelled transitions are copied here, so an epsilon move in either operand would be
    // dropped.
    require(aut1.epsilonTransitions.isEmpty && aut2.epsilonTransitions.isEmpty,
      "populateEpsilonFreeUnion requires epsilon-free operands")
    def copyTransitions(
        builder: OctoPABuilder[Label, Character, ParamValue],
        newInit: AutomatonState,
        automaton: OctoPA[Label, Character, ParamValue],
        mirror: Map[AutomatonState, AutomatonState]): Unit =
      // Every transition is replayed between mirrored states; an endpoint missing from
      // automaton.states makes the map lookup throw.
      automaton.transitions.foreach {
        case (from, label, to) => builder.addTransition(mirror(from), label, mirror(to))
      }
      // Edges leaving the old initial state are duplicated from newInit, so newInit acts as both
      // initial states without epsilon moves. Example: a -x-> b in aut1 and c -y-> d in aut2 add
      // newInit -x-> b' and newInit -y-> d'.
      automaton.transitionsFrom(automaton.initialState).foreach {
        case (_, label, to) => builder.addTransition(newInit, label, mirror(to))
      }

    val mirror1 = aut1.states.map(s => s -> builder.newState).toMap
    val mirror2 = aut2.states.map(s => s -> builder.newState).toMap
    val newInit = builder.newState
    builder.setInitialState(newInit)
    copyTransitions(builder, newInit, aut1, mirror1)
    copyTransitions(builder, newInit, aut2, mirror2)
    // The new initial state accepts if either old initial state is final
    val accepting = aut1.finalStates.map(mirror1) ++ aut2.finalStates.map(mirror2) ++
      Option.when(aut1.finalStates.contains(aut1.initialState) || aut2.finalStates.contains(aut2.initialState))(newInit)
    // newInit has no incoming edges, so it is accepting only when an operand accepts the empty
    // word.
    builder.setAccepting(accepting)
  }

  private def populateEpsilonUnion(aut1: OctoPA[Label, Character, ParamValue],
                                   aut2: OctoPA[Label, Character, ParamValue],
                                   builder: OctoPABuilder[Label, Character, ParamValue]): Unit = {
    val mirror1 = aut1.states.map(s => s -> builder.newState).toMap
    val mirror2 = aut2.states.map(s => s -> builder.newState).toMap
    val newInit = builder.newState
    builder.setInitialState(newInit)
    // These two epsilon moves start both operands at once, so newInit needs no accepting flag of
    // its own.
    builder.addEpsilonTransition(newInit, mirror1(aut1.initialState))
    builder.addEpsilonTransition(newInit, mirror2(aut2.initialState))
    aut1.transitions.foreach { case (p, lbl, q) =>
      builder.addTransition(mirror1(p), lbl, mirror1(q))
    }
    aut2.transitions.foreach { case (p, lbl, q) =>
      builder.addTransition(mirror2(p), lbl, mirror2(q))
    }
    aut1.epsilonTransitions.foreach { case (p, q) =>
      builder.addEpsilonTransition(mirror1(p), mirror1(q))
    }
    aut2.epsilonTransitions.foreach { case (p, q) =>
      builder.addEpsilonTransition(mirror2(p), mirror2(q))
    }
    builder.setAccepting(aut1.finalStates.map(mirror1) ++ aut2.finalStates.map(mirror2))
  }

  def union(aut1: OctoPA[Label, Character, ParamValue],
            aut2: OctoPA[Label, Character, ParamValue],
            builder: OctoPABuilder[Label, Character, ParamValue],
            eliminateEpsilon: Boolean = true): OctoPA[Label, Character, ParamValue] =
    if eliminateEpsilon && aut1.epsilonTransitions.isEmpty && aut2.epsilonTransitions.isEmpty then
      populateEpsilonFreeUnion(aut1, aut2, builder)
      // Epsilon elimination is switched off because this path adds no epsilon moves.
      builder.result(eliminateEpsilon = false)
    else
      populateEpsilonUnion(aut1, aut2, builder)
      builder.result(eliminateEpsilon)

  def directAutomataUnion(aut1: OctoPA[Label, Character, ParamValue],
                          aut2: OctoPA[Label, Character, ParamValue],
                          builder: OctoPABuilder[Label, Character, ParamValue],
                          eliminateEpsilon: Boolean = true)
                         (using ub: GuardTheory[Label, Character, ParamValue] & FreshParameterCapability[Label]): OctoPA[Label, Character, ParamValue] = 
    val renamed = renameParameters(aut1, aut2, builder.fork())(using ub)
    union(aut1, renamed, builder, eliminateEpsilon)
}
