/*
 * Collects states, labeled and epsilon transitions, accepting states and one initial state in
 * mutable collections, then passes them to a factory function that builds an OctoPA. Every label
 * is checked with the guard theory's checkParam and split by normalize before it is stored. Every
 * state that is touched is registered, so newState never hands out an id that is already in use.
 * The result methods require setInitialState to have been called first. The two subclasses fix the
 * type parameters, one for UTF-16 intervals and one for parametric integer intervals.
 */
package Valbetec.internal.automata

import scala.collection.mutable

import Valbetec.model.*
import Valbetec.internal.theories.Utf16IntervalAlgebra
import Valbetec.spi.{AutomatonTheory, FreshParameterCapability, GuardTheory}

private[Valbetec] class OctoPABuilder[Label, Character, ParamValue](
  supportsEpsilon: Boolean = false,
  create: (
    AutomatonState,
    Seq[AutomatonState],
    Seq[(AutomatonState, Label, AutomatonState)],
    Seq[(AutomatonState, AutomatonState)]
  ) => OctoPA[Label, Character, ParamValue],
)(using val lattice: GuardTheory[Label, Character, ParamValue]) {

  /**
   * The next id newState hands out, kept above every non-negative id registered so far; it is a
   * Long so that passing Int.MaxValue can be detected.
   */
  private var nextStateId: Long = 0L
  // While true, states(i).id == i for every registered state
  private var denseStateIds: Boolean = true
  /**
   * Holds each registered state once, in registration order; this order becomes the state list
   * given to normalization.
   */
  private val states: mutable.ArrayBuffer[AutomatonState] = mutable.ArrayBuffer.empty
  /**
   * Stays empty while ids are dense; after the switch it is the membership test, because id
   * position no longer identifies a state.
   */
  private val sparseStates: mutable.HashSet[AutomatonState] = mutable.HashSet.empty
  /**
   * A LinkedHashSet drops duplicate triples and keeps insertion order, so the result sequences are
   * deterministic.
   */
  private val transitions: mutable.LinkedHashSet[(AutomatonState, Label, AutomatonState)] =
    mutable.LinkedHashSet.empty
  private val epsTransitions: mutable.LinkedHashSet[(AutomatonState, AutomatonState)] =
    mutable.LinkedHashSet.empty
  private val finalStates: mutable.LinkedHashSet[AutomatonState] = mutable.LinkedHashSet.empty
  private var initialState: Option[AutomatonState] = None

  protected def createResult(
    initial: AutomatonState,
    accepting: Seq[AutomatonState],
    labeled: Seq[(AutomatonState, Label, AutomatonState)],
    epsilon: Seq[(AutomatonState, AutomatonState)]
  ): OctoPA[Label, Character, ParamValue] = create(initial, accepting, labeled, epsilon)

  /**
   * A hook for results that are already normalized; the base simply delegates, and the UTF-16
   * subclass overrides it to build a canonical automaton.
   */
  protected def createNormalizedResult(
    initial: AutomatonState,
    accepting: Seq[AutomatonState],
    labeled: Seq[(AutomatonState, Label, AutomatonState)],
    epsilon: Seq[(AutomatonState, AutomatonState)]
  ): OctoPA[Label, Character, ParamValue] = createResult(initial, accepting, labeled, epsilon)

  private def resetState(): Unit = {
    nextStateId = 0L
    denseStateIds = true
    states.clear()
    sparseStates.clear()
    transitions.clear()
    epsTransitions.clear()
    finalStates.clear()
    initialState = None
  }

  def clear(): Unit = resetState()

  /**
   * Returns an empty builder with the same epsilon support, factory and given lattice, leaving
   * this builder's collections untouched.
   */
  def fork(): OctoPABuilder[Label, Character, ParamValue] =
    new OctoPABuilder(supportsEpsilon, create)

  /**
   * In dense mode an id between 0 and size-1 is already present, so nothing happens. For example,
   * with ids 0,1,2 stored, id 3 is appended. Id 7 instead copies 0..2 into sparseStates, leaves
   * dense mode and then adds 7.
   */
  private def registerState(state: AutomatonState): Unit =
    if (!denseStateIds || state.id < 0 || state.id >= states.size) {
      if (denseStateIds && state.id == states.size) {
        states += state
      } else {
        // Switch to set-based membership once ids stop being contiguous
        if (denseStateIds) {
          sparseStates ++= states
          denseStateIds = false
        }
        if (sparseStates.add(state)) {
          states += state
        }
      }
      // Negative ids are stored but never move the counter, so newState can still start at 0.
      if (state.id >= 0)
        nextStateId = math.max(nextStateId, state.id.toLong + 1L)
    }

  def newState: AutomatonState = {
    // The check runs before the narrowing toInt, so the id can never wrap to a negative value.
    if (nextStateId > Int.MaxValue.toLong)
      throw new IllegalStateException("Automaton state id space exhausted")
    val state = AutomatonState(nextStateId.toInt)
    nextStateId += 1L
    registerState(state)
    state
  }

  def setInitialState(state: AutomatonState): Unit = {
    registerState(state)
    initialState = Some(state)
  }

  def setAccepting(acceptingStates: Seq[AutomatonState]): Unit = {
    acceptingStates.foreach(registerState)
    // Accepting states build up across calls; only clear removes them.
    finalStates ++= acceptingStates
  }

  def addTransition(from: AutomatonState, label: Label, to: AutomatonState): Unit = {
    // A label is rejected before any state is registered. normalize may yield zero, one or several
    // labels; if it yields zero, neither state is recorded.
    if (!lattice.checkParam(label))
      throw new IllegalArgumentException(s"Label $label contains undefined parameters and cannot be added.")
    for (normalized <- lattice.normalize(label)) {
      registerState(from)
      registerState(to)
      transitions += ((from, normalized, to))
    }
  }

  def addEpsilonTransition(from: AutomatonState, to: AutomatonState): Unit = {
    if (!supportsEpsilon)
      throw new UnsupportedOperationException("Epsilon transitions are not supported by this builder.")
    registerState(from)
    registerState(to)
    epsTransitions += ((from, to))
  }

  def result: OctoPA[Label, Character, ParamValue] = result(eliminateEpsilon = true)

  def result(eliminateEpsilon: Boolean): OctoPA[Label, Character, ParamValue] =
    initialState match {
      case Some(init) =>
        // When epsilon moves are not supported, an empty sequence is passed, although
        // addEpsilonTransition could not have filled the set anyway.
        val eps = if (supportsEpsilon) epsTransitions.toSeq else Seq.empty[(AutomatonState, AutomatonState)]
        val raw = createResult(init, finalStates.toSeq, transitions.toSeq, eps)
        // Elimination is run only when it is supported, requested and needed; it gets a fresh fork
        // so the work does not mix with this builder's collections.
        if (supportsEpsilon && eliminateEpsilon && eps.nonEmpty)
          AutomatonNormalization.eliminateEpsilon(raw, this.fork())
        else raw
      case None =>
        throw new IllegalStateException("Initial state must be set before building the automaton.")
    }

  /**
   * The graph includes every registered state, including states that no transition reaches.
   */
  def resultNormalized(using algebra: GuardTheory[Label, Character, ParamValue]): OctoPA[Label, Character, ParamValue] = {
    val init = initialState.getOrElse(throw new IllegalStateException("Initial state must be set before building the automaton."))
    val normalized = AutomatonNormalization.normalize(
      AutomatonNormalization.Graph(
        initialState = init,
        states = states.toVector,
        finalStates = finalStates.toVector,
        transitions = transitions.toVector,
        epsilonTransitions = epsTransitions.toVector,
      )
    )(using algebra)
    createNormalizedResult(
      normalized.initialState,
      normalized.finalStates,
      normalized.transitions,
      normalized.epsilonTransitions,
    )
  }

  /**
   * Trusts the collected transitions as already canonical and skips normalization; the only check
   * made is that no epsilon moves exist.
   */
  def resultAssumingCanonical: OctoPA[Label, Character, ParamValue] = {
    val init = initialState.getOrElse(throw new IllegalStateException("Initial state must be set before building the automaton."))
    require(epsTransitions.isEmpty, "a canonical builder result must be epsilon-free")
    createNormalizedResult(init, finalStates.toVector, transitions.toVector, Vector.empty)
  }
}

private[Valbetec] class Utf16AutomatonBuilder(supportsEpsilon: Boolean = false)
    extends OctoPABuilder[Interval, Char16, Unit](
      supportsEpsilon,
      (init, finals, transitions, eps) => Utf16AutomatonFactory.fromCollected(init, finals, transitions, eps),
    )(using Utf16IntervalAlgebra.default) {

  /**
   * Passes a native automaton through unchanged; any other OctoPA is rebuilt from its components
   * with the collected factory.
   */
  private def asNative(automaton: OctoPA[Interval, Char16, Unit]): Utf16IntervalAutomaton =
    automaton match {
      case native: Utf16IntervalAutomaton => native
      case other => Utf16AutomatonFactory.collected(other.initialState, other.finalStates, other.transitions, other.epsilonTransitions)
    }

  override protected def createNormalizedResult(
    initial: AutomatonState,
    accepting: Seq[AutomatonState],
    labeled: Seq[(AutomatonState, Interval, AutomatonState)],
    epsilon: Seq[(AutomatonState, AutomatonState)],
  ): Utf16IntervalAutomaton = {
    // fromCanonical takes no epsilon moves, so a non-empty list fails here rather than being
    // silently dropped.
    require(epsilon.isEmpty, "canonical UTF-16 builder result must be epsilon-free")
    Utf16AutomatonFactory.fromCanonical(initial, accepting, labeled)
  }

  override def result: Utf16IntervalAutomaton = result(eliminateEpsilon = true)

  override def result(eliminateEpsilon: Boolean): Utf16IntervalAutomaton =
    asNative(super.result(eliminateEpsilon))

  // Always normalizes with the default UTF-16 algebra, whatever is passed in
  override def resultNormalized(using algebra: GuardTheory[Interval, Char16, Unit]): Utf16IntervalAutomaton =
    asNative(super.resultNormalized(using Utf16IntervalAlgebra.default))

  /**
   * An overload with no using clause, for callers that have no GuardTheory given in scope.
   */
  def resultNormalized: Utf16IntervalAutomaton =
    asNative(super.resultNormalized(using Utf16IntervalAlgebra.default))

  override def resultAssumingCanonical: Utf16IntervalAutomaton =
    asNative(super.resultAssumingCanonical)
}

/**
 * The lattice must also offer fresh parameters; the result is built directly as a
 * ParametricAutomaton, and no normalized-result hook is overridden.
 */
private[Valbetec] class ParameterIntervalAutomataBuilder(supportsEpsilon: Boolean = false)(using
  lattice: AutomatonTheory[Interval, Int, Assignment[Int]] & FreshParameterCapability[Interval]
) extends OctoPABuilder[Interval, Int, Assignment[Int]](
  supportsEpsilon,
  (init, finals, transitions, eps) => new ParametricAutomaton(init, finals, transitions, eps),
)(using lattice)
