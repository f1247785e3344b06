/*
 * Represents a symbolic finite transducer whose transitions each carry a guard and a list of
 * outputs, both read through the given guard and output theories. Query methods gather states,
 * guards, outputs and parameters, and check determinism and output arity. The instantiate and
 * renameParameters methods rebuild the transducer with every guard and output transformed. The
 * outputOn method binds parameters through instantiate and requires that none stay free. It then
 * runs a backtracking depth-first search over the input and evaluates the outputs of the first
 * accepting path it finds.
 */
package Valbetec.model

import Valbetec.spi.{AutomatonTheory, NamedVariable, ParameterizedOutputTheory, TheoryOwner}

import scala.collection.mutable

final case class SymbolicFiniteTransducer[Guard, Output, Character, ParamValue] private[Valbetec] (
  initialState: AutomatonState,
  finalStates: Seq[AutomatonState],
  transitions: Seq[TransducerTransition[Guard, Output]]
)(using
  private val guardTheory: AutomatonTheory[Guard, Character, ParamValue],
  private val outputTheory: ParameterizedOutputTheory[Output, Character, ParamValue]
) {
  private[Valbetec] def guardTheoryOwner: TheoryOwner = guardTheory.theoryOwner
  private[Valbetec] def outputTheoryOwner: TheoryOwner = outputTheory.outputTheoryOwner

  /**
   * Adds final and initial states even when no transition touches them; distinct keeps the first
   * occurrence.
   */
  def states: Seq[AutomatonState] =
    (transitions.flatMap(transition => Seq(transition.from, transition.to)) ++ finalStates :+ initialState).distinct

  def guards: Seq[Guard] =
    transitions.map(_.guard).distinct

  def outputs: Seq[Output] =
    transitions.flatMap(_.outputs).distinct

  def parameters: Seq[NamedVariable] =
    (
      transitions.flatMap(transition => guardTheory.labelParams(transition.guard)) ++
        transitions.flatMap(transition => transition.outputs.flatMap(outputTheory.outputParams))
      ).distinct

  /**
   * Deterministic when every unordered pair of transitions leaving the same state has disjoint
   * guards; each pair is compared once.
   */
  def isDeterministic: Boolean =
    val bySource = transitions.groupBy(_.from)

    bySource.forall { (_, outgoing) =>
      outgoing.indices.forall { first =>
        ((first + 1) until outgoing.length).forall { second =>
          val left = outgoing(first).guard
          val right = outgoing(second).guard
          // An absent meet (None) counts as disjoint, as does an empty one.
          guardTheory.meet(left, right).forall(guardTheory.isEmpty)
        }
      }
    }

  private[Valbetec] def instantiate(
    assignment: ParamValue
  ): SymbolicFiniteTransducer[Guard, Output, Character, ParamValue] =
    SymbolicFiniteTransducer(
      initialState,
      finalStates,
      transitions.map(transition => transition.copy(
        guard = guardTheory.instantiate(transition.guard, assignment),
        outputs = transition.outputs.map(output => outputTheory.instantiateOutput(output, assignment))
      ))
    )

  private[Valbetec] def renameParameters(
    substitutions: Map[NamedVariable, NamedVariable]
  ): SymbolicFiniteTransducer[Guard, Output, Character, ParamValue] =
    SymbolicFiniteTransducer(
      initialState,
      finalStates,
      transitions.map(transition => transition.copy(
        guard = guardTheory.substituteLabelParam(transition.guard, substitutions),
        outputs = transition.outputs.map(output => outputTheory.substituteOutputParam(output, substitutions))
      ))
    )

  def isLetterToLetter: Boolean =
    transitions.forall(_.outputs.size == 1)

  def hasAtMostUnaryOutputs: Boolean =
    transitions.forall(_.outputs.size <= 1)

  def outputOn(input: Seq[Character], assignment: ParamValue): Option[Seq[Character]] =
    final case class Frame(
      state: AutomatonState,
      index: Int,
      outgoing: Iterator[TransducerTransition[Guard, Output]]
    )

    val concrete = instantiate(assignment)
    // Any parameter left after instantiation was not bound by the assignment; sorting by id keeps
    // the error message stable.
    val missingGuardParameters = concrete.transitions.iterator
      .flatMap(transition => guardTheory.labelParams(transition.guard))
      .toSet
      .toSeq
      .sortBy(_.id)
    require(missingGuardParameters.isEmpty,
      "Missing values for guard parameters: " + missingGuardParameters.mkString(", "))
    val missingOutputParameters = concrete.transitions.iterator
      .flatMap(transition => transition.outputs.iterator.flatMap(outputTheory.outputParams))
      .toSet
      .toSeq
      .sortBy(_.id)
    require(missingOutputParameters.isEmpty,
      "Missing values for output parameters: " + missingOutputParameters.mkString(", "))

    val word = input.toIndexedSeq
    val finals = concrete.finalStates.toSet
    val bySource = concrete.transitions.groupBy(_.from)

    def frame(state: AutomatonState, index: Int): Frame =
      Frame(state, index, bySource.getOrElse(state, Seq.empty).iterator)

    def matches(guard: Guard, ch: Character): Boolean =
      // A guard matches when restricting it to the character leaves some non-empty result.
      guardTheory.restrictToCharacter(guard, ch).exists(group => !guardTheory.isEmpty(group))

    val frames = mutable.ArrayBuffer(frame(concrete.initialState, 0))
    val selected = mutable.ArrayBuffer.empty[TransducerTransition[Guard, Output]]

    // Depth-first search with backtracking; selected(i) is the transition taken on word(i).
    var accepted = false
    while frames.nonEmpty && !accepted do
      val current = frames.last
      // With the word consumed, a path accepts only in a final state; otherwise this frame and the
      // transition that led to it are popped. The root frame has no selected transition, hence the
      // nonEmpty check.
      if current.index == word.length then
        accepted = finals.contains(current.state)
        if !accepted then
          frames.dropRightInPlace(1)
          if frames.nonEmpty then selected.dropRightInPlace(1)
      else if !current.outgoing.hasNext then
        frames.dropRightInPlace(1)
        if frames.nonEmpty then selected.dropRightInPlace(1)
      else
        // The frame's iterator keeps its place, so after backtracking the next sibling transition
        // is tried rather than repeated.
        val transition = current.outgoing.next()
        if matches(transition.guard, word(current.index)) then
          selected += transition
          frames += frame(transition.to, current.index + 1)

    if !accepted then None
    else
      // On acceptance selected holds one transition per letter, for example two for a two-letter
      // word, and transition i's outputs are evaluated against word(i); the chunks are reversed
      // twice, so the result follows input order.
      val reversedChunks = selected.indices.reverseIterator.map { index =>
        outputTheory.evaluateOutputs(selected(index).outputs, word(index), assignment).toVector
      }.toVector
      Some(reversedChunks.reverseIterator.flatten.toVector)

  /**
   * Shares outputOn's requirements, so unbound parameters throw rather than return false.
   */
  def accepts(input: Seq[Character], assignment: ParamValue): Boolean =
    outputOn(input, assignment).nonEmpty
}
