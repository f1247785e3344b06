package Valbetec.internal.algorithms

import Valbetec._
import Valbetec.spi.GuardTheory
import Valbetec.internal.automata.{AutomatonNormalization, OctoPABuilder}

/**
 * This class provides operations for repetitions of OctoPA's, 
 * such as Kleene-Star, Kleene-Plus and custom repetition intervals.
 */
private[Valbetec] final class Repetition[Label, Character, ParamValue](
    using lattice: GuardTheory[Label, Character, ParamValue]
  ) {

  /**
    * Builds an automaton for bounded repetition of the input language.
    *
    * `maximum = -1` means unbounded repetition and falls back to the general
    * star/concatenation construction. Bounded repetitions of epsilon-free inputs that do not accept
    * the empty word are unrolled without epsilon transitions.
    */
  def repeat(
    aut: model.OctoPA[Label, Character, ParamValue],
    minimum: Int,
    maximum: Int,
    builderFactory: () => OctoPABuilder[Label, Character, ParamValue],
    eliminateEpsilon: Boolean = true
  ): model.OctoPA[Label, Character, ParamValue] = {
    // Bounds must satisfy 0 <= minimum <= maximum, and -1 is the only negative maximum allowed.
    // Anything else throws IllegalArgumentException.
    require(
      minimum >= 0 && (maximum == -1 || maximum >= minimum),
      s"invalid repetition bounds: $minimum..$maximum"
    )

    val acceptsEpsilon =
      // Without epsilon transitions, the empty word is accepted exactly when the initial state is
      // final.
      if aut.epsilonTransitions.isEmpty then aut.finalStates.contains(aut.initialState)
      else aut.forwardEpsilonClosure
        .getOrElse(aut.initialState, Set(aut.initialState))
        .exists(aut.finalStates.toSet)

    // Unrolling fuses each copy's start into the previous copy's final states. This only works
    // when the input has no epsilon moves and rejects the empty word.
    if maximum < 0 || aut.epsilonTransitions.nonEmpty || acceptsEpsilon then
      fallbackRepeat(aut, minimum, maximum, builderFactory, eliminateEpsilon)
    else
      finiteRepeatWithoutEpsilon(aut, minimum, maximum, builderFactory)
  }
  // Builds r{minimum,maximum} for finite bounds by unrolling one copy of the normalized input per repetition
  // (Requires that the Automaton contains no epsilon transitions and does not accept the empty word)
  private def finiteRepeatWithoutEpsilon(
    aut: model.OctoPA[Label, Character, ParamValue],
    minimum: Int,
    maximum: Int,
    builderFactory: () => OctoPABuilder[Label, Character, ParamValue]
  ): model.OctoPA[Label, Character, ParamValue] = {
    val normalizedInput = AutomatonNormalization.normalize(AutomatonNormalization.snapshot(aut))
    val builder = builderFactory()

    val root = builder.newState
    builder.setInitialState(root)

    val accepting = scala.collection.mutable.ArrayBuffer.empty[model.AutomatonState]
    // Zero repetitions are allowed here, so root accepts the empty word.
    if minimum == 0 then accepting += root

    val initial = normalizedInput.initialState
    val transitions = normalizedInput.transitions
    // The initial state is copied per layer only if some transition re-enters it. Otherwise its
    // outgoing edges start from root or the previous layer's finals.
    val initialReachedAfterSymbol = transitions.exists { case (_, _, target) => target == initial }
    val layerStates = normalizedInput.states.filter(state => state != initial || initialReachedAfterSymbol)
    val stateIndex = layerStates.iterator.zipWithIndex.toMap
    val initialTransitions = transitions.collect {
      case (`initial`, label, target) => label -> stateIndex(target)
    }
    val internalTransitions = transitions.flatMap { case (from, label, to) =>
      for
        fromIndex <- stateIndex.get(from)
        toIndex <- stateIndex.get(to)
      yield (fromIndex, label, toIndex)
    }
    val finalIndices = normalizedInput.finalStates.iterator.flatMap(stateIndex.get).toArray
    var previousStateMap = Array.empty[model.AutomatonState]

    var repetitionCount = 1
    // Each pass builds one layer per repetition. For example, minimum 2 and maximum 3 build three
    // layers and accept the finals of layers 2 and 3. The loop stops early if no layer states
    // remain.
    while repetitionCount <= maximum && layerStates.nonEmpty do
      val stateMap = Array.fill(layerStates.length)(builder.newState)

      // Adds the transitions leaving the input's initial state, starting at `source`, into the current layer
      def copyInitialTransitions(source: model.AutomatonState): Unit =
        initialTransitions.foreach { case (label, targetIndex) =>
          builder.addTransition(source, label, stateMap(targetIndex))
        }

      if repetitionCount == 1 then copyInitialTransitions(root)
      else finalIndices.foreach(finalIndex =>
        copyInitialTransitions(previousStateMap(finalIndex))
      )

      internalTransitions.foreach { case (fromIndex, label, toIndex) =>
        builder.addTransition(stateMap(fromIndex), label, stateMap(toIndex))
      }
      if repetitionCount >= minimum then finalIndices.foreach(finalIndex => accepting += stateMap(finalIndex))

      previousStateMap = stateMap
      repetitionCount += 1

    builder.setAccepting(accepting.toSeq)
    builder.resultAssumingCanonical
  }
  // Standard procedure for bounded or star-based repetitions.
  private def fallbackRepeat(
    aut: model.OctoPA[Label, Character, ParamValue],
    minimum: Int,
    maximum: Int,
    builderFactory: () => OctoPABuilder[Label, Character, ParamValue],
    eliminateEpsilon: Boolean
  ): model.OctoPA[Label, Character, ParamValue] = {
    // Automaton accepting only the empty word
    def epsilon: model.OctoPA[Label, Character, ParamValue] = {
      val builder = builderFactory()
      val initial = builder.newState
      builder.setInitialState(initial)
      builder.setAccepting(List(initial))
      builder.result
    }

    val concat = new Concatenation[Label, Character, ParamValue]
    val union = new Union[Label, Character, ParamValue]
    val star = new KleeneStar[Label, Character, ParamValue]

    var power = epsilon
    var count = 0
    while count < minimum do
      power = concat.concat(power, aut, builderFactory(), eliminateEpsilon)
      count += 1

    // The unbounded case is A^minimum followed by A*.
    if maximum == -1 then
      val repeated = star.star(aut, builderFactory(), eliminateEpsilon)
      concat.concat(power, repeated, builderFactory(), eliminateEpsilon)
    else
      // The bounded result is the union of A^minimum through A^maximum. For example, 1..3 gives A
      // ∪ AA ∪ AAA.
      var result = power
      while count < maximum do
        power = concat.concat(power, aut, builderFactory(), eliminateEpsilon)
        result = union.union(result, power, builderFactory(), eliminateEpsilon)
        count += 1
      result
  }
}
