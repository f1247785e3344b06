/*
 * Builds and combines automata whose transitions are guarded by intervals of UTF-16 code units.
 * Utf16LabelOps passes label arithmetic through to the default interval algebra. Utf16Languages
 * describes each language as integer state ids plus transitions and hands them to the toolkit's
 * automaton method for normalization. Utf16IntervalToolkit turns those descriptions into
 * normalized automata and combines them through the internal algorithms. Every operation that
 * needs epsilon-free input calls removeEpsilon first, and most results pass through
 * Utf16AutomatonFactory before they are returned.
 */
package Valbetec

import Valbetec.internal.algorithms.KleeneStar
import Valbetec.internal.algorithms.Minimization
import Valbetec.internal.algorithms.Reversal
import Valbetec.internal.algorithms.SemanticReachabilityStrategy
import Valbetec.internal.automata.AutomatonNormalization
import Valbetec.internal.automata.Utf16AutomatonBuilder
import Valbetec.internal.automata.Utf16AutomatonFactory
import Valbetec.internal.theories.BooleanAlgebra
import Valbetec.internal.theories.Utf16IntervalAlgebra
import Valbetec.model.*

/**
 * Stateless facade over Utf16IntervalAlgebra.default, so every instance answers label questions
 * the same way.
 */
final class Utf16LabelOps private[Valbetec] ():
  private val lattice: Utf16IntervalAlgebra = Utf16IntervalAlgebra.default

  def top: Interval = lattice.top
  def bottom: Interval = lattice.bottom
  val minValue: Int = Utf16IntervalAlgebra.MinValue
  val maxValue: Int = Utf16IntervalAlgebra.MaxValue

  /**
   * When the algebra yields no normalized interval, the result is bottom, so callers never handle
   * an Option here.
   */
  def normalize(label: Interval): Interval = lattice.normalize(label).getOrElse(lattice.bottom)
  def range(lower: Int, upper: Int): Interval = lattice.range(lower, upper)
  def singleton(value: Int): Interval = lattice.range(value, value)

  def meet(labels: Interval*): Option[Interval] = lattice.meet(labels*)
  def complement(label: Interval): Seq[Interval] = lattice.complement(label)
  def minterms(predicates: Seq[Interval]): Seq[Interval] = lattice.minterms(predicates)
  def contains(label: Interval, value: Int): Boolean = lattice.containsInt(label, value)
  def isEmpty(label: Interval): Boolean = lattice.isEmpty(label)
  def containsLabel(container: Interval, candidate: Interval): Boolean =
    lattice.containsLabel(container, candidate)

  def subtract(label: Interval, excluded: Interval): Seq[Interval] = lattice.subtract(label, excluded)
  def subtract(label: Interval, excluded: Seq[Interval]): Seq[Interval] = lattice.subtract(label, excluded)

  def enumerate(label: Interval): Iterator[Char16] = lattice.enumerate(label)
  /**
   * Same order as enumerate, with each Char16 turned into its Int value.
   */
  def enumerateInts(label: Interval): Iterator[Int] = enumerate(label).map(_.value)

  def shiftClamped(label: Interval, offset: Int): Interval = lattice.shiftClamped(label, offset)
  def translateWithinDomain(label: Interval, offset: Int): Option[Interval] =
    lattice.translateWithinDomain(label, offset)

  /**
   * If Char16.from rejects the point, the label is not split; it is only normalized and returned
   * as a sequence of zero or one interval.
   */
  def split(label: Interval, point: Int): Seq[Interval] =
    Char16.from(point) match
      case Some(symbol) => lattice.split(label, symbol)
      case None => lattice.normalize(label).toSeq

/**
 * Every automaton here uses state 0 as its initial state and is built by owner.automaton, so these
 * methods only choose states, accepting sets and transitions.
 */
final class Utf16Languages private[Valbetec] (private val owner: Utf16IntervalToolkit):
  private def units(value: String): Vector[Char16] = owner.stringUnits(value)

  def prefixesOf(value: String): Utf16IntervalAutomaton =
    prefixesOfUnits(units(value))
  /**
   * The states 0..n form a chain with every state accepting, so every prefix is accepted, the
   * empty one included. For "ab": 0-a->1-b->2 accepts "", "a" and "ab".
   */
  def prefixesOfUnits(symbols: Seq[Char16]): Utf16IntervalAutomaton =
    owner.automaton(
      initial = 0,
      accepting = 0 to symbols.length,
      transitions = symbols.zipWithIndex.map: (symbol, index) =>
        Transition(index, owner.labelOf(symbol), index + 1))

  def suffixesOf(value: String): Utf16IntervalAutomaton =
    suffixesOfUnits(units(value))
  /**
   * Jumps from the root on the unit at each index above 0 let a run start mid-string, while only 0
   * and n accept, so only whole suffixes match. For "abc" it accepts "", "bc" (0-b->2-c->3), "c"
   * and "abc". The call to distinct merges 0 and n when the input is empty.
   */
  def suffixesOfUnits(symbols: Seq[Char16]): Utf16IntervalAutomaton =
    val chain = symbols.zipWithIndex.map: (symbol, index) =>
      Transition(index, owner.labelOf(symbol), index + 1)
    val rootJumps = symbols.zipWithIndex.collect:
      case (symbol, index) if index > 0 =>
        Transition(0, owner.labelOf(symbol), index + 1)
    owner.automaton(initial = 0, accepting = Seq(0, symbols.length).distinct, transitions = chain ++ rootJumps)

  def substringsOf(value: String): Utf16IntervalAutomaton =
    substringsOfUnits(units(value))
  /**
   * Same chain and root jumps as for suffixes, but every state accepts, so a run may also stop
   * early. For "abc", "b" is accepted through 0-b->2.
   */
  def substringsOfUnits(symbols: Seq[Char16]): Utf16IntervalAutomaton =
    val chain = symbols.zipWithIndex.map: (symbol, index) =>
      Transition(index, owner.labelOf(symbol), index + 1)
    val rootJumps = symbols.zipWithIndex.collect:
      case (symbol, index) if index > 0 =>
        Transition(0, owner.labelOf(symbol), index + 1)
    owner.automaton(initial = 0, accepting = 0 to symbols.length, transitions = chain ++ rootJumps)

  /**
   * A chain of `upper` transitions on any unit counts characters. With a maximum, states
   * minimum..maximum accept. Without one, state minimum accepts and loops on any unit. Example:
   * minimum 2 with no maximum gives 0->1->2 and a loop at 2, so the length is at least 2.
   */
  def boundedLength(minimum: Int, maximum: Option[Int]): Utf16IntervalAutomaton =
    require(minimum >= 0, s"minimum length must be non-negative: $minimum")
    maximum.foreach: upper =>
      require(upper >= minimum, s"maximum length $upper is smaller than minimum length $minimum")

    val upper = maximum.getOrElse(minimum)
    val chain = (0 until upper).map: index =>
      Transition(index, owner.topLabel, index + 1)
    val loop =
      maximum match
        case Some(_) => Seq.empty
        case None => Seq(Transition(minimum, owner.topLabel, minimum))
    val accepting =
      maximum match
        case Some(last) => minimum.to(last)
        case None => Seq(minimum)
    owner.automaton(initial = 0, accepting = accepting, transitions = chain ++ loop)

  /**
   * Accepts exactly the strings of `length` code units, because the accepting range collapses to
   * one state.
   */
  def exactLength(length: Int): Utf16IntervalAutomaton =
    boundedLength(length, Some(length))

  def lexicographicallyAtMost(value: String): Utf16IntervalAutomaton =
    lexicographicallyAtMostUnits(units(value))
  /**
   * All states on the pivot chain accept, since a prefix of the pivot sorts below it. A strictly
   * smaller unit at any position leads to smallerState (n+1), which loops on anything. If no unit
   * is above minValue, that state and its loop are left out. Pivot "b": accepts "", "b" and "a…",
   * and rejects "c" and "ba", because state 1 has no outgoing transition.
   */
  def lexicographicallyAtMostUnits(pivot: Seq[Char16]): Utf16IntervalAutomaton =
    val smallerState = pivot.length + 1
    val hasSmaller = pivot.exists(_.value > owner.minValue)
    val transitions = Vector.newBuilder[Transition[Interval]]
    pivot.zipWithIndex.foreach: (symbol, index) =>
      transitions += Transition(index, owner.labelOf(symbol), index + 1)
      if symbol.value > owner.minValue then
        transitions += Transition(index, owner.rangeLabel(owner.minValue, symbol.value - 1), smallerState)
    if hasSmaller then
      transitions += Transition(smallerState, owner.topLabel, smallerState)
    owner.automaton(
      initial = 0,
      accepting = (0 to pivot.length) ++ (if hasSmaller then Seq(smallerState) else Seq.empty),
      transitions = transitions.result())

  def lexicographicallyAtLeast(value: String): Utf16IntervalAutomaton =
    lexicographicallyAtLeastUnits(units(value))
  /**
   * Mirror of lexicographicallyAtMost, except that only state n of the chain accepts, because
   * proper prefixes sort below the pivot.
   */
  def lexicographicallyAtLeastUnits(pivot: Seq[Char16]): Utf16IntervalAutomaton =
    val greaterState = pivot.length + 1
    val hasGreater = pivot.exists(_.value < owner.maxValue)
    val transitions = Vector.newBuilder[Transition[Interval]]
    pivot.zipWithIndex.foreach: (symbol, index) =>
      transitions += Transition(index, owner.labelOf(symbol), index + 1)
      if symbol.value < owner.maxValue then
        transitions += Transition(index, owner.rangeLabel(symbol.value + 1, owner.maxValue), greaterState)
    // The self-loop on the completed pivot accepts every extension of it. Pivot "b": accepts "b"
    // and "bz", and rejects "" and "a".
    transitions += Transition(pivot.length, owner.topLabel, pivot.length)
    if hasGreater then
      transitions += Transition(greaterState, owner.topLabel, greaterState)
    owner.automaton(
      initial = 0,
      accepting = Seq(pivot.length) ++ (if hasGreater then Seq(greaterState) else Seq.empty),
      transitions = transitions.result())

/**
 * Entry point for automaton construction and operations. labels and languages are vals initialised
 * at the end of the body.
 */
final class Utf16IntervalToolkit private[Valbetec] ():
  private val lattice: Utf16IntervalAlgebra = Utf16IntervalAlgebra.default
  /**
   * Makes the interval algebra the given BooleanAlgebra in scope for the generic algorithm calls
   * below.
   */
  private given BooleanAlgebra[Interval, Char16] = lattice

  private[Valbetec] def minValue: Int = labels.minValue
  private[Valbetec] def maxValue: Int = labels.maxValue

  private[Valbetec] def topLabel: Interval = lattice.top
  private[Valbetec] def rangeLabel(lower: Int, upper: Int): Interval = lattice.range(lower, upper)
  private[Valbetec] def labelOf(symbol: Char16): Interval = lattice.asLabel(symbol)
  /**
   * Each Char of the String becomes one Char16, so a surrogate pair yields two units.
   */
  private[Valbetec] def stringUnits(value: String): Vector[Char16] = value.iterator.map(Char16.unsafe(_)).toVector

  private def state(id: Int): AutomatonState = AutomatonState(id)

  private def builder(supportsEpsilon: Boolean = false): Utf16AutomatonBuilder =
    Utf16AutomatonBuilder(supportsEpsilon)

  private def canonicalize(automaton: OctoPA[Interval, Char16, Unit]): Utf16IntervalAutomaton =
    Utf16AutomatonFactory.normalized(automaton)

  /**
   * Maps each integer id to an AutomatonState and lets Utf16AutomatonFactory.normalized build the
   * result.
   */
  def automaton(
    initial: Int,
    accepting: Seq[Int],
    transitions: Seq[Transition[Interval]]
  ): Utf16IntervalAutomaton =
    Utf16AutomatonFactory.normalized(
      initialState = state(initial),
      finalStates = accepting.map(state),
      transitions = transitions.map(transition => (state(transition.from), transition.guard, state(transition.to))))

  /**
   * With no accepting state, no string is accepted.
   */
  def empty: Utf16IntervalAutomaton = automaton(0, Seq.empty, Seq.empty)

  /**
   * The initial state accepts and has no transitions, so only the empty string matches.
   */
  def epsilon: Utf16IntervalAutomaton = automaton(0, Seq(0), Seq.empty)

  /**
   * Allocates n+1 fresh builder states and chains them on each unit, with only the last state
   * accepting. An empty sequence accepts just "".
   */
  def word(symbols: Seq[Char16]): Utf16IntervalAutomaton =
    val b = builder()
    val states = Vector.fill(symbols.length + 1)(b.newState)
    b.setInitialState(states.head)
    b.setAccepting(Seq(states.last))
    symbols.zipWithIndex.foreach: (symbol, index) =>
      b.addTransition(states(index), lattice.asLabel(symbol), states(index + 1))
    canonicalize(b.result)

  def word(value: String): Utf16IntervalAutomaton =
    word(stringUnits(value))

  /**
   * If any value fails Char16.from, the whole result is the empty language rather than a shortened
   * word.
   */
  def wordFromInts(values: Seq[Int]): Utf16IntervalAutomaton =
    val converted = values.map(Char16.from)
    if converted.forall(_.isDefined) then word(converted.flatten) else empty

  /**
   * An empty range yields the empty automaton instead of one transition with an empty guard.
   */
  def characterRange(lower: Int, upper: Int): Utf16IntervalAutomaton =
    val label = lattice.range(lower, upper)
    if lattice.isEmpty(label) then empty else
      automaton(
        initial = 0,
        accepting = Seq(1),
        transitions = Seq(Transition(0, label, 1)))

  def anyCharacter: Utf16IntervalAutomaton =
    characterRange(labels.minValue, labels.maxValue)

  /**
   * A single accepting state that loops on every unit.
   */
  def anyString: Utf16IntervalAutomaton =
    automaton(initial = 0, accepting = Seq(0), transitions = Seq(Transition(0, lattice.top, 0)))

  /**
   * Returns the input itself when it has no epsilon transitions. Otherwise it snapshots the graph,
   * eliminates epsilon and rebuilds the automaton with Utf16AutomatonFactory.collected instead of
   * normalized.
   */
  def removeEpsilon(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    if automaton.epsilonTransitions.isEmpty then automaton
    else
      val graph = AutomatonNormalization.eliminateEpsilon(
        AutomatonNormalization.snapshot(automaton)
      )
      Utf16AutomatonFactory.collected(
        initialState = graph.initialState,
        finalStates = graph.finalStates,
        transitions = graph.transitions,
        epsilonTransitions = graph.epsilonTransitions)

  /**
   * Both operands are made epsilon-free before the product is built.
   */
  def intersect(
    left: Utf16IntervalAutomaton,
    right: Utf16IntervalAutomaton
  ): Utf16IntervalAutomaton =
    internal.algorithms.Utf16Intersection.intersect(removeEpsilon(left), removeEpsilon(right))

  def union(
    left: Utf16IntervalAutomaton,
    right: Utf16IntervalAutomaton
  ): Utf16IntervalAutomaton =
    Utf16AutomatonFactory.union(left, right)

  def concat(
    left: Utf16IntervalAutomaton,
    right: Utf16IntervalAutomaton
  ): Utf16IntervalAutomaton =
    Utf16AutomatonFactory.concatenate(left, right)

  /**
   * The epsilon-free input is starred with an epsilon-capable builder, epsilon is eliminated
   * inside the algorithm, and the result is canonicalized.
   */
  def star(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    canonicalize(KleeneStar[Interval, Char16, Unit]().star(removeEpsilon(automaton), builder(supportsEpsilon = true), eliminateEpsilon = true))

  def optional(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    union(epsilon, automaton)

  /**
   * A·A*: one or more repetitions.
   */
  def plus(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    concat(automaton, star(automaton))

  /**
   * An absent maximum is handed to Repetition as -1. The require rejects a negative minimum and a
   * maximum below the minimum.
   */
  def repeat(automaton: Utf16IntervalAutomaton, minimum: Int, maximum: Option[Int]): Utf16IntervalAutomaton =
    require(
      minimum >= 0 && maximum.forall(_ >= minimum),
      s"invalid repetition bounds: $minimum..${maximum.fold("unbounded")(_.toString)}")

    val epsilonFree = removeEpsilon(automaton)
    val repetition = internal.algorithms.Repetition[Interval, Char16, Unit]()
    val repeated =
      repetition.repeat(
        epsilonFree,
        minimum,
        maximum.getOrElse(-1),
        () => builder(supportsEpsilon = true))

    // On this path the result may already be a Utf16IntervalAutomaton and is then returned as is.
    val usedNormalizedFinitePath =
      // These three conditions must all hold; otherwise the result is canonicalized
      // unconditionally in the else branch.
      maximum.exists(_ >= 0) &&
        epsilonFree.epsilonTransitions.isEmpty &&
        !epsilonFree.finalStates.contains(epsilonFree.initialState)

    if usedNormalizedFinitePath then
      repeated match
        case normalized: Utf16IntervalAutomaton => normalized
        case other => canonicalize(other)
    else canonicalize(repeated)

  def reverse(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    canonicalize(Reversal[Interval, Char16, Unit]().reverse(removeEpsilon(automaton), builder(supportsEpsilon = true), eliminateEpsilon = true))

  def determinize(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    val determinization = internal.algorithms.Determinization[Interval, Char16, Unit]()
    canonicalize(determinization.determinizeUtf16(removeEpsilon(automaton), builder(supportsEpsilon = false)))

  /**
   * Determinizes with acceptance flipped, so strings the input rejects become accepted.
   */
  def complement(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    canonicalize(
      internal.algorithms.Determinization[Interval, Char16, Unit]()
        .determinizeUtf16(
          removeEpsilon(automaton),
          builder(supportsEpsilon = false),
          flipAcceptance = true))

  def difference(
    left: Utf16IntervalAutomaton,
    right: Utf16IntervalAutomaton
  ): Utf16IntervalAutomaton =
    // Implemented as left ∩ complement(right), so right is determinized before the intersection.
    intersect(left, complement(right))

  /**
   * Minimization receives a builder factory rather than a builder, so it may create fresh builders
   * as it needs them.
   */
  def minimize(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    canonicalize(Minimization[Interval, Char16]().minimize(
      removeEpsilon(automaton),
      () => builder(supportsEpsilon = false)))

  /**
   * Reduction uses the non-parametric reachability strategy; like the other operations here, it
   * receives an epsilon-free input and its result is canonicalized.
   */
  def reduce(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    canonicalize(internal.algorithms.Reduction[Interval, Char16, Unit]().reduce(
      removeEpsilon(automaton),
      () => builder(supportsEpsilon = false),
      SemanticReachabilityStrategy.nonParametric))

  /**
   * Pruning works on the epsilon-free input with builders that cannot hold epsilon transitions.
   */
  def prune(automaton: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    canonicalize(internal.algorithms.Pruning[Interval, Char16, Unit]().prune(
      removeEpsilon(automaton),
      () => builder(supportsEpsilon = false)))

  /**
   * minValue, maxValue and anyCharacter read labels, so any code that runs during construction and
   * reads it before this line sees null.
   */
  val labels: Utf16LabelOps = Utf16LabelOps()
  val languages: Utf16Languages = Utf16Languages(this)
