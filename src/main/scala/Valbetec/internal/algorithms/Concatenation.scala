/*
 * Concatenates two parameterized automata into one builder. Both are copied onto fresh builder
 * states, and epsilon edges join aut1's final states to aut2's start. Only aut2's finals accept.
 * directAutomataConcat first passes aut2 through Utils.renameParameters with a fork of the
 * builder, then concatenates the automaton that call returns.
 */
package Valbetec.internal.algorithms

import scala.annotation.unused

import Valbetec.internal.automata.OctoPABuilder
import Valbetec.model.OctoPA
import Valbetec.spi.{FreshParameterCapability, GuardTheory}

private[Valbetec] class Concatenation[Label, Character, ParamValue](using @unused lattice: GuardTheory[Label, Character, ParamValue]):

  def concat(aut1: OctoPA[Label, Character, ParamValue], aut2: OctoPA[Label, Character, ParamValue],
          builder: OctoPABuilder[Label, Character, ParamValue], eliminateEpsilon: Boolean = true): OctoPA[Label, Character, ParamValue] =
    // Mirror states of aut1
    val mirror1 = aut1.states.map(s => s -> builder.newState).toMap
    // Mirror states of aut2
    val mirror2 = aut2.states.map(s => s -> builder.newState).toMap

    builder.setInitialState(mirror1(aut1.initialState))

    // Each edge is copied through its own side's mirror map, so edges from aut1 and aut2 never
    // share states, even when the two automata use equal state values.
    aut1.transitions.foreach { case (p, lbl, q) => builder.addTransition(mirror1(p), lbl, mirror1(q)) }
    aut2.transitions.foreach { case (p, lbl, q) => builder.addTransition(mirror2(p), lbl, mirror2(q)) }
    aut1.epsilonTransitions.foreach { case (p, q) => builder.addEpsilonTransition(mirror1(p), mirror1(q)) }
    aut2.epsilonTransitions.foreach { case (p, q) => builder.addEpsilonTransition(mirror2(p), mirror2(q)) }

    // Epsilon bridge: from final states of aut1 to initial state of aut2
    val aut2Start = mirror2(aut2.initialState)
    aut1.finalStates.foreach { f => builder.addEpsilonTransition(mirror1(f), aut2Start) }

    // aut1's finals stay non-accepting and reach acceptance only through the epsilon bridge into
    // aut2.
    builder.setAccepting(aut2.finalStates.map(mirror2))

    builder.result(eliminateEpsilon)

  def directAutomataConcat(aut1: OctoPA[Label, Character, ParamValue], aut2: OctoPA[Label, Character, ParamValue],
                    builder: OctoPABuilder[Label, Character, ParamValue], eliminateEpsilon: Boolean = true)
                   (using ub: GuardTheory[Label, Character, ParamValue] & FreshParameterCapability[Label]): OctoPA[Label, Character, ParamValue] =
    val renamed = Utils.renameParameters(aut1, aut2, builder.fork())
    concat(aut1, renamed, builder, eliminateEpsilon)
