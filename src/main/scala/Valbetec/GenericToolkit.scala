/*
 * Wraps the automaton and transducer algorithms behind a public API that first checks every
 * operand belongs to the toolkit's own theory runtime. Ownership is compared by reference identity
 * on `TheoryOwner`, so automata made by another toolkit instance are rejected even if their
 * algebra behaves the same. Automaton operations either strip epsilon transitions or pass operands
 * through unchanged, then hand the algorithm fresh `OctoPABuilder`s created from the shared
 * algebra. `withOutputs` and `withExactOutputs` derive transducer toolkits, and the exact variant
 * keeps this toolkit's `epsilonFree` to normalise automata before image and preimage.
 */
package Valbetec

import Valbetec.internal.algorithms.{
  Application,
  AutomatonIntersection,
  AutomatonSplit,
  Composition,
  Concatenation,
  Determinization,
  KleeneStar,
  Pruning,
  Reduction,
  Reversal,
  SemanticReachabilityStrategy,
  Union
}
import Valbetec.internal.automata.{OctoPABuilder, ParametricAutomaton}
import Valbetec.model.*
import Valbetec.spi.{AutomatonTheory, FreshParameterCapability, ParameterizedGuardedOutputTheory, ParameterizedOutputTheory, TheoryOwner}

/**
 * Entry point for symbolic automata over one guard algebra. Every public operation starts with an
 * ownership check, so mixing runtimes fails with `IllegalArgumentException` before any algorithm
 * runs.
 */
class GenericAutomatonToolkit[Guard, Character, ParamValue] private[Valbetec] (
    protected val algebra: AutomatonTheory[Guard, Character, ParamValue],
    private val preserveStructuralEpsilonInputs: Boolean = false
) {
  /**
   * Captured once so every ownership check compares against the same owner instance using `eq`.
   */
  private val toolkitTheoryOwner: TheoryOwner = algebra.theoryOwner

  /**
   * Exposed as a given so algorithm classes and `ParametricAutomaton` constructors in this class
   * and its subclasses find the algebra implicitly.
   */
  protected final given guardAlgebra: AutomatonTheory[Guard, Character, ParamValue] = algebra

  /**
   * `require` uses reference equality, so an owner that is equal but a distinct object still
   * fails; `role` only labels the error message.
   */
  private def requireOwned(automaton: OctoPA[Guard, Character, ParamValue], role: String): Unit =
    require(
      automaton.theoryOwner eq toolkitTheoryOwner,
      s"${role} automaton belongs to a different guard-theory runtime"
    )

  final private[Valbetec] def requireOwnedOperands(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): Unit =
    requireOwned(left, "left")
    requireOwned(right, "right")

  final private[Valbetec] def state(id: Int): AutomatonState =
    AutomatonState(id)

  /**
   * Accepting states are deduplicated with `distinct`, but transitions are passed on as given, so
   * duplicate transitions are not merged here.
   */
  final private[Valbetec] def createAutomaton(
      initial: AutomatonState,
      accepting: Seq[AutomatonState],
      transitions: Seq[(AutomatonState, Guard, AutomatonState)],
      epsilonTransitions: Seq[(AutomatonState, AutomatonState)] = Seq.empty
  ): OctoPA[Guard, Character, ParamValue] =
    new ParametricAutomaton(
      initial,
      accepting.distinct,
      transitions,
      epsilonTransitions
    )(using algebra)

  /**
   * Each call returns a new builder whose final step is `createAutomaton`; `supportsEpsilon` is
   * true only for operations that may add epsilon edges.
   */
  private def builder(
      supportsEpsilon: Boolean = false
  ): OctoPABuilder[Guard, Character, ParamValue] =
    new OctoPABuilder(
      supportsEpsilon,
      createAutomaton
    )(using algebra)

  final private[Valbetec] def epsilonFree(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    removeEpsilon(automaton)

  /**
   * When `preserveStructuralEpsilonInputs` is set, union, concatenation, reversal and star receive
   * operands with their epsilon transitions still in place; otherwise those operands are made
   * epsilon-free first.
   */
  private def structuralInput(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    if preserveStructuralEpsilonInputs then automaton
    else epsilonFree(automaton)

  /**
   * Integer ids become `AutomatonState`s, and every transition goes through the builder, so guard
   * handling is whatever `addTransition` applies.
   */
  def automaton(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[Transition[Guard]]
  ): OctoPA[Guard, Character, ParamValue] =
    val builder = this.builder()
    builder.setInitialState(state(initial))
    builder.setAccepting(accepting.map(state))
    transitions.foreach(transition =>
      builder.addTransition(state(transition.from), transition.guard, state(transition.to))
    )
    builder.result

  /**
   * Both operands are always made epsilon-free before the synchronized product, whatever the
   * preserve flag says.
   */
  def intersect(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwnedOperands(left, right)
    AutomatonIntersection().synchronizedProduct(
      epsilonFree(left),
      epsilonFree(right),
      builder()
    )

  /**
   * The builder supports epsilon, so the union algorithm may join operands with epsilon edges.
   */
  def union(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwnedOperands(left, right)
    Union().union(
      structuralInput(left),
      structuralInput(right),
      builder(true)
    )

  def concat(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwnedOperands(left, right)
    Concatenation().concat(
      structuralInput(left),
      structuralInput(right),
      builder(true)
    )

  def reverse(automaton: OctoPA[Guard, Character, ParamValue]): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    Reversal().reverse(structuralInput(automaton), builder(true))

  def star(automaton: OctoPA[Guard, Character, ParamValue]): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    KleeneStar().star(structuralInput(automaton), builder(true))

  /**
   * If there are no epsilon transitions, the same instance is returned. Otherwise the initial
   * state, labelled transitions, epsilon transitions and accepting states are replayed into an
   * epsilon-capable builder, and `result(true)` produces the automaton.
   */
  def removeEpsilon(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    if automaton.epsilonTransitions.isEmpty then automaton
    else
      val builder = this.builder(true)
      builder.setInitialState(automaton.initialState)
      automaton.transitions.foreach { case (from, label, to) =>
        builder.addTransition(from, label, to)
      }
      automaton.epsilonTransitions.foreach { case (from, to) =>
        builder.addEpsilonTransition(from, to)
      }
      builder.setAccepting(automaton.finalStates)
      builder.result(true)

  /**
   * Unlike most operations, the input is passed through without epsilon removal. The split
   * receives two separate builders, one for each half of the returned pair.
   */
  def split(
      automaton: OctoPA[Guard, Character, ParamValue],
      splitState: Int
  ): (OctoPA[Guard, Character, ParamValue], OctoPA[Guard, Character, ParamValue]) =
    requireOwned(automaton, "input")
    AutomatonSplit().split(
      automaton,
      state(splitState),
      builder(),
      builder()
    )

  /**
   * The algorithm gets a builder factory rather than one builder, so it can create as many
   * intermediate automata as it needs.
   */
  def prune(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    Pruning[Guard, Character, ParamValue]().prune(epsilonFree(automaton), () => builder())

  /**
   * Reachability during reduction is judged by the algebra's parametric semantic strategy, not
   * only by graph structure.
   */
  def reduce(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    Reduction[Guard, Character, ParamValue]().reduce(
      epsilonFree(automaton),
      () => builder(),
      SemanticReachabilityStrategy.parametric(algebra)
    )

  def determinize(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    Determinization[Guard, Character, ParamValue]().determinizeSymbolic(epsilonFree(automaton), builder())

  /**
   * Uses the same symbolic determinization with `flipAcceptance = true`, so the result accepts
   * exactly the words rejected by the deterministic form of the input.
   */
  def pointwiseComplement(
      automaton: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwned(automaton, "input")
    Determinization[Guard, Character, ParamValue]().determinizeSymbolic(epsilonFree(automaton), builder(), flipAcceptance = true)

  /**
   * Inclusion holds when left intersected with the complement of right is empty. For example, if
   * left accepts "ab" and right accepts only "a", the complement of right contains "ab", the
   * intersection is non-empty, and the result is false.
   */
  def isSubsetOf(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): Boolean =
    requireOwnedOperands(left, right)
    intersect(left, pointwiseComplement(right)).isEmpty

  /**
   * Decides membership for one concrete word under a parameter assignment by set-based simulation
   * of the nondeterministic automaton, following epsilon closures.
   */
  def acceptsUnder(
      automaton: OctoPA[Guard, Character, ParamValue],
      word: Seq[Character],
      assignment: ParamValue
  ): Boolean =
    requireOwned(automaton, "input")
    // Substitutes the assignment into every guard before any character is read.
    val instantiated = automaton.transitions.map { case (from, guard, to) =>
      (from, algebra.instantiate(guard, assignment), to)
    }
    // Any parameter still left after instantiation had no value. The names are sorted by id so the
    // error message lists them in a stable order.
    val missing =
      instantiated.iterator.flatMap { case (_, guard, _) =>
        algebra.labelParams(guard)
      }.toSet
        .toSeq
        .sortBy(_.id)
    require(
      missing.isEmpty,
      s"Missing values for guard parameters: ${missing.mkString(", ")}"
    )
    // Indexes the instantiated transitions by source state so each step looks up only the outgoing
    // edges.
    val bySource = instantiated.groupMap(_._1)(transition => (transition._2, transition._3))

    // Epsilon closure is applied to the start set and after every character; without it, states
    // reachable only through epsilon edges would be missed.
    def close(states: Set[AutomatonState]): Set[AutomatonState] =
      states.flatMap(automaton.epsilonClosureFrom)

    // For an empty word the fold returns the closure of the initial state, so the word is accepted
    // exactly when that closure contains a final state. If the state set becomes empty, it stays
    // empty for the rest of the word.
    val current = word.foldLeft(close(Set(automaton.initialState))) { (states, character) =>
      close(
        states.flatMap(state =>
          bySource
            .getOrElse(state, Seq.empty)
            .collect {
              case (guard, to) if algebra.acceptsCharacter(guard, character) => to
            }
        )
      )
    }
    val finals = automaton.finalStates.toSet
    current.exists(finals.contains)

  /**
   * Runs two inclusion checks, each with its own complementation and intersection.
   */
  def isEquivalent(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): Boolean =
    requireOwnedOperands(left, right)
    isSubsetOf(left, right) && isSubsetOf(right, left)

  /**
   * Builds a transducer toolkit on the same guard algebra. No ownership check is made on the
   * output theory.
   */
  def withOutputs[Output](
      outputTheory: ParameterizedOutputTheory[Output, Character, ParamValue]
  ): GenericTransducerToolkit[Guard, Output, Character, ParamValue] =
    new GenericTransducerToolkit(algebra, outputTheory)

  /**
   * The mixed theory must share this toolkit's guard owner. `epsilonFree` is passed in as the
   * normaliser, so automata given to image and preimage are also checked against this toolkit's
   * owner.
   */
  def withExactOutputs[Output](
      mixedTheory: ParameterizedGuardedOutputTheory[Guard, Output, Character, ParamValue]
  ): GenericExactTransducerToolkit[Guard, Output, Character, ParamValue] =
    require(
      mixedTheory.theoryOwner eq toolkitTheoryOwner,
      "withExactOutputs requires a compatible guard-theory runtime; " +
        "the guard algebra instance or its explicit owner must match"
    )
    new GenericExactTransducerToolkit(mixedTheory, epsilonFree)
}

/**
 * Adds direct product, union and concatenation for algebras that can also create fresh parameters.
 */
class GenericUnboundedAutomatonToolkit[Guard, Character, ParamValue] private[Valbetec] (
    override protected val algebra: AutomatonTheory[Guard, Character, ParamValue]
      & FreshParameterCapability[Guard],
    preserveStructuralEpsilonInputs: Boolean = false
) extends GenericAutomatonToolkit[Guard, Character, ParamValue](algebra, preserveStructuralEpsilonInputs) {

  /**
   * The builder's final step constructs a `ParametricAutomaton` from the collected pieces, with
   * accepting states deduplicated.
   */
  private def directBuilder(
      supportsEpsilon: Boolean = false
  ): OctoPABuilder[Guard, Character, ParamValue] =
    new OctoPABuilder[Guard, Character, ParamValue](
      supportsEpsilon,
      (initial, accepting, transitions, epsilonTransitions) =>
        new ParametricAutomaton(
          initial,
          accepting.distinct,
          transitions,
          epsilonTransitions
        )(using algebra)
    )(using algebra)

  /**
   * The direct product gets one builder for the result plus a factory for intermediate automata,
   * and uses parametric semantic reachability.
   */
  def directIntersect(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwnedOperands(left, right)
    AutomatonIntersection().directProduct(
      epsilonFree(left),
      epsilonFree(right),
      directBuilder(),
      () => directBuilder(),
      SemanticReachabilityStrategy.parametric(algebra)
    )(using algebra)

  /**
   * Inputs are always made epsilon-free here, regardless of the preserve flag, while the result
   * builder still allows epsilon edges.
   */
  def directUnion(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwnedOperands(left, right)
    Union().directAutomataUnion(
      epsilonFree(left),
      epsilonFree(right),
      directBuilder(true)
    )(using algebra)

  def directConcat(
      left: OctoPA[Guard, Character, ParamValue],
      right: OctoPA[Guard, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    requireOwnedOperands(left, right)
    Concatenation().directAutomataConcat(
      epsilonFree(left),
      epsilonFree(right),
      directBuilder(true)
    )(using algebra)
}

/**
 * Builds symbolic finite transducers and projects them to their input automata. Guards and outputs
 * are checked by separately supplied theories.
 */
class GenericTransducerToolkit[Guard, Output, Character, ParamValue] private[Valbetec] (
    private val guardAlgebra: AutomatonTheory[Guard, Character, ParamValue],
    private val outputTheory: ParameterizedOutputTheory[Output, Character, ParamValue]
) {
  protected final given transducerGuardAlgebra: AutomatonTheory[Guard, Character, ParamValue] =
    guardAlgebra

  protected final given transducerOutputTheory
      : ParameterizedOutputTheory[Output, Character, ParamValue] =
    outputTheory

  private def state(id: Int): AutomatonState = AutomatonState(id)

  /**
   * Throws if the guard has undefined parameters. A guard that normalises to nothing, or to an
   * empty guard, yields `None`.
   */
  private def normalizeGuard(guard: Guard): Option[Guard] =
    if !guardAlgebra.checkParam(guard) then
      throw new IllegalArgumentException(
        s"Label $guard contains undefined parameters and cannot be added."
      )
    guardAlgebra
      .normalize(guard)
      .filterNot(guardAlgebra.isEmpty)

  /**
   * Transitions whose guard normalises to empty are dropped without an error, and duplicate
   * accepting ids are merged.
   */
  def transducer(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[TransducerStep[Guard, Output]]
  ): SymbolicFiniteTransducer[Guard, Output, Character, ParamValue] =
    SymbolicFiniteTransducer(
      state(initial),
      accepting.map(state).distinct,
      transitions.flatMap(transition =>
        normalizeGuard(transition.guard).map(normalizedGuard =>
          TransducerTransition(
            state(transition.from),
            normalizedGuard,
            transition.outputs,
            state(transition.to)
          )
        )
      )
    )(using transducerGuardAlgebra, transducerOutputTheory)

  /**
   * Discards outputs and keeps only guards. `distinct` merges transitions that differed only in
   * outputs, so two steps 0→1 on guard g with outputs x and y become one automaton edge.
   */
  def domain(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue]
  ): OctoPA[Guard, Character, ParamValue] =
    require(
      transducer.guardTheoryOwner eq guardAlgebra.theoryOwner,
      "domain transducer belongs to a different guard-theory runtime"
    )
    new ParametricAutomaton[Guard, Character, ParamValue](
      transducer.initialState,
      transducer.finalStates,
      transducer.transitions
        .map(transition => (transition.from, transition.guard, transition.to))
        .distinct
    )(using guardAlgebra)
}

/**
 * `mixedTheory` serves both as the guard algebra and as the output theory of the parent class. The
 * normaliser comes from the automaton toolkit that created this instance.
 */
final class GenericExactTransducerToolkit[Guard, Output, Character, ParamValue] private[Valbetec] (
    private val mixedTheory: ParameterizedGuardedOutputTheory[Guard, Output, Character, ParamValue],
    private val normalizeAutomaton: OctoPA[Guard, Character, ParamValue] => OctoPA[Guard, Character, ParamValue]
) extends GenericTransducerToolkit[Guard, Output, Character, ParamValue](mixedTheory, mixedTheory) {

  private val exactToolkitTheoryOwner: TheoryOwner = mixedTheory.theoryOwner
  private val exactOutputTheoryOwner: TheoryOwner = mixedTheory.outputTheoryOwner

  /**
   * A transducer must match both the guard owner and the output owner, so a transducer from a
   * toolkit that shares only guards is still rejected.
   */
  private def requireOwnedTransducer(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      role: String
  ): Unit =
    require(
      transducer.guardTheoryOwner eq exactToolkitTheoryOwner,
      s"${role} transducer belongs to a different guard-theory runtime"
    )
    require(
      transducer.outputTheoryOwner eq exactOutputTheoryOwner,
      s"${role} transducer belongs to a different output-theory runtime"
    )

  private def requireOwnedAutomaton(
      automaton: OctoPA[Guard, Character, ParamValue],
      role: String
  ): Unit =
    require(
      automaton.theoryOwner eq exactToolkitTheoryOwner,
      s"${role} automaton belongs to a different guard-theory runtime"
    )

  /**
   * Both operands are checked before composition; the outcome comes back wrapped in `ExactResult`.
   */
  def compose(
      left: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      right: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue]
  ): ExactResult[SymbolicFiniteTransducer[Guard, Output, Character, ParamValue]] =
    requireOwnedTransducer(left, "left")
    requireOwnedTransducer(right, "right")
    Composition(using mixedTheory).compose(left, right)

  /**
   * The source automaton is normalised before application, so the algorithm receives an
   * epsilon-free automaton.
   */
  def image(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      source: OctoPA[Guard, Character, ParamValue]
  ): ExactResult[OctoPA[Guard, Character, ParamValue]] =
    requireOwnedTransducer(transducer, "input")
    requireOwnedAutomaton(source, "source")
    Application(using mixedTheory).image(transducer, normalizeAutomaton(source))

  /**
   * Mirrors `image`: it checks ownership, normalises the target automaton, then delegates to the
   * preimage algorithm.
   */
  def preimage(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      target: OctoPA[Guard, Character, ParamValue]
  ): ExactResult[OctoPA[Guard, Character, ParamValue]] =
    requireOwnedTransducer(transducer, "input")
    requireOwnedAutomaton(target, "target")
    Application(using mixedTheory).preimage(transducer, normalizeAutomaton(target))
}
