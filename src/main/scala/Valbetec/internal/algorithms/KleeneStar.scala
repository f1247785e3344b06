/*
 * Builds the Kleene star of a parameterized automaton. It copies the automaton onto fresh builder
 * states, adds epsilon edges from each final state back to the copied start, and enters through a
 * new accepting initial state.
 */
package Valbetec.internal.algorithms

import scala.annotation.unused

import Valbetec.internal.automata.OctoPABuilder
import Valbetec.model.OctoPA
import Valbetec.spi.GuardTheory

private[Valbetec] class KleeneStar[Label, Character, ParamValue](using @unused lattice: GuardTheory[Label, Character, ParamValue]):

  def star(aut: OctoPA[Label, Character, ParamValue],
          builder: OctoPABuilder[Label, Character, ParamValue], eliminateEpsilon: Boolean = true): OctoPA[Label, Character, ParamValue] =
    val mirror = aut.states.map(s => s -> builder.newState).toMap
    // The old start may have incoming edges, so making it accepting could admit extra words. This
    // fresh state has no incoming edges.
    val newInit = builder.newState
    builder.setInitialState(newInit)
    builder.addEpsilonTransition(newInit, mirror(aut.initialState))
    aut.transitions.foreach { case (p, lbl, q) => builder.addTransition(mirror(p), lbl, mirror(q)) }
  
    aut.epsilonTransitions.foreach { case (p, q) => builder.addEpsilonTransition(mirror(p), mirror(q)) }
  
    val startMirror = mirror(aut.initialState)
    aut.finalStates.foreach { f => builder.addEpsilonTransition(mirror(f), startMirror) }
  
    // The fresh initial state accepts the empty word
    builder.setAccepting(newInit +: aut.finalStates.map(mirror))
    builder.result(eliminateEpsilon)
