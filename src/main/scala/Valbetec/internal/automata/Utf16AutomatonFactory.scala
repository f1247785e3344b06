/*
 * Builds UTF-16 interval automata from lists of states and transitions, either in collected form,
 * kept as given apart from label cleanup and deduplication, or in canonical form after a pass
 * through AutomatonNormalization with the default UTF-16 interval algebra. The normalized
 * overloads turn input into canonical form. union and concatenate canonicalize both operands
 * before passing them to Utf16CanonicalComposition. The object holds no state.
 */
package Valbetec.internal.automata

import scala.collection.mutable

import Valbetec.internal.theories.Utf16IntervalAlgebra
import Valbetec.model.{AutomatonState, Char16, Interval, OctoPA, Utf16IntervalAutomaton}

private[Valbetec] object Utf16AutomatonFactory {

  private type IntervalTransition =
    (AutomatonState, Interval, AutomatonState)

  def fromCollected(
      initialState: AutomatonState,
      finalStates: Seq[AutomatonState],
      transitions: Seq[IntervalTransition],
      epsilonTransitions: Seq[(AutomatonState, AutomatonState)] = Seq.empty
  ): Utf16IntervalAutomaton =
    Utf16IntervalAutomaton.collected(
      initialState,
      finalStates.toVector,
      transitions.toVector,
      epsilonTransitions.toVector
    )

  def fromCanonical(
      initialState: AutomatonState,
      finalStates: Seq[AutomatonState],
      transitions: Seq[IntervalTransition]
  ): Utf16IntervalAutomaton =
    Utf16IntervalAutomaton.canonical(
      initialState,
      finalStates.toVector,
      transitions.toVector
    )

  def normalized(
      automaton: OctoPA[Interval, Char16, Unit]
  ): Utf16IntervalAutomaton =
    automaton match {
      // An automaton already flagged canonicalLive is returned unchanged, so normalizing it a
      // second time costs nothing.
      case automaton: Utf16IntervalAutomaton if automaton.canonicalLive =>
        automaton
      case _ =>
        // Any other automaton is snapshotted into a graph, normalized, and rebuilt from the
        // graph's initial state, final states and transitions.
        val graph =
          AutomatonNormalization.normalize(
            AutomatonNormalization.snapshot(automaton)
          )(using Utf16IntervalAlgebra.default)

        fromCanonical(
          graph.initialState,
          graph.finalStates,
          graph.transitions
        )
    }

  def normalized(
      initialState: AutomatonState,
      finalStates: Seq[AutomatonState],
      transitions: Seq[IntervalTransition],
      epsilonTransitions: Seq[(AutomatonState, AutomatonState)] =
        Seq.empty
  ): Utf16IntervalAutomaton = {
    val graph =
      // states is left empty here, so the graph is given only the initial state, final states and
      // transitions.
      AutomatonNormalization.normalize(
        AutomatonNormalization.Graph(
          initialState = initialState,
          states = Vector.empty,
          finalStates = finalStates.toVector,
          transitions = transitions.toVector,
          epsilonTransitions = epsilonTransitions.toVector
        )
      )(using Utf16IntervalAlgebra.default)

    fromCanonical(
      graph.initialState,
      graph.finalStates,
      graph.transitions
    )
  }

  /**
   * Unlike the normalized overloads, this path does not restructure the graph; it only checks and
   * normalizes each label.
   */
  def collected(
      initialState: AutomatonState,
      finalStates: Seq[AutomatonState],
      transitions: Seq[IntervalTransition],
      epsilonTransitions: Seq[(AutomatonState, AutomatonState)] =
        Seq.empty
  ): Utf16IntervalAutomaton = {
    val algebra = Utf16IntervalAlgebra.default
    // The LinkedHashSet drops repeated (from, label, to) triples but keeps first-seen order, so
    // the result does not depend on hash order.
    val normalizedTransitions =
      mutable.LinkedHashSet.empty[IntervalTransition]

    transitions.foreach { case (from, label, to) =>
      // A label that fails checkParam stops the whole build with an IllegalArgumentException,
      // before any transition is returned.
      if (!algebra.checkParam(label)) {
        throw new IllegalArgumentException(
          s"UTF-16 interval label $label contains parameters"
        )
      }

      // Labels that normalize to nothing are dropped
      algebra.normalize(label).foreach { normalizedLabel =>
        normalizedTransitions += ((from, normalizedLabel, to))
      }
    }

    // Final states and epsilon transitions are deduplicated with distinct, which also keeps their
    // first occurrence.
    fromCollected(
      initialState,
      finalStates.distinct.toVector,
      normalizedTransitions.toVector,
      epsilonTransitions.distinct.toVector
    )
  }

  /**
   * Both operands pass through normalized first, so the composition always receives canonical
   * automata.
   */
  def union(
      left: Utf16IntervalAutomaton,
      right: Utf16IntervalAutomaton
  ): Utf16IntervalAutomaton =
    Utf16CanonicalComposition.union(
      normalized(left),
      normalized(right)
    )

  def concatenate(
      left: Utf16IntervalAutomaton,
      right: Utf16IntervalAutomaton
  ): Utf16IntervalAutomaton =
    Utf16CanonicalComposition.concatenate(
      normalized(left),
      normalized(right)
    )
}
