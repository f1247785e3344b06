package Valbetec.model

import scala.collection.mutable

import Valbetec.spi.{
  NamedVariable,
  TheoryOwner
}

abstract class OctoPA[Label, Character, ParamValue] {

  /** Theory owner responsible for all symbolic decisions made by this automaton.
    */
  def theoryOwner: TheoryOwner

  /** Marker for runs produced by this automaton instance.
    */
  private[Valbetec] val acceptedRunOrigin: AnyRef = new Object

  def initialState: AutomatonState

  def finalStates: Seq[AutomatonState]

  def transitions: Seq[(AutomatonState, Label, AutomatonState)]

  def epsilonTransitions: Seq[(AutomatonState, AutomatonState)] = Seq.empty

  def isEmpty: Boolean

  def isStructurallyEmpty: Boolean

  /**
   * Shared graph-reachability baseline for `isStructurallyEmpty`.
   *
   * Transitions whose label satisfies `isEmptyLabel` are discarded; epsilon
   * edges are traversed via `forwardEpsilonClosure`. The result is false iff
   * some final state is reachable from the initial state.
   */
  final protected def computeStructuralEmptiness(
      isEmptyLabel: Label => Boolean): Boolean = {
    val finals = finalStates.toSet
    val validTransitions = transitions.filterNot(t => isEmptyLabel(t._2))
    val outgoing = validTransitions.groupMap(_._1)(_._3)
    val epsilonClosure = forwardEpsilonClosure
    def closureOf(state: AutomatonState): Set[AutomatonState] =
      // With no epsilon edges the closure map is empty, so every state's closure is just itself.
      if (epsilonClosure.isEmpty) Set(state)
      else epsilonClosure.getOrElse(state, Set(state))

    val seen = mutable.Set.empty[AutomatonState]
    val pending = mutable.Stack.empty[AutomatonState]
    def enqueueIfUnseen(states: Iterable[AutomatonState]): Unit =
      // `seen.add` is true only on first insertion, so each state is pushed at most once and
      // cycles still terminate.
      for (state <- states if seen.add(state)) pending push state

    enqueueIfUnseen(closureOf(initialState))
    while (pending.nonEmpty) {
      val state = pending.pop()
      // The initial state's closure is checked too, so a final initial state is never structurally
      // empty.
      if (finals.contains(state)) return false
      for {
        succ <- outgoing.getOrElse(state, Seq.empty)
        reachable <- closureOf(succ)
      } enqueueIfUnseen(Seq(reachable))
    }
    true
  }

  /**
   * Evaluated once, so the indexes, `labels` and `states` all reflect the same single read of
   * `transitions`.
   */
  private lazy val transitionSnapshot: Vector[(AutomatonState, Label, AutomatonState)] =
    transitions.toVector

  /**
   * Lazy source index over the transition snapshot.
   */
  private lazy val transitionSourceIndex
    : Map[AutomatonState, Vector[(AutomatonState, Label, AutomatonState)]] =
    transitionSnapshot
      .groupMap(_._1)(identity)
      .view
      .mapValues(_.toVector)
      .toMap

  private[Valbetec] final def transitionsFrom(
      state: AutomatonState): Vector[(AutomatonState, Label, AutomatonState)] =
    transitionSourceIndex.getOrElse(state,
                                    Vector.empty[(AutomatonState, Label, AutomatonState)])

  private lazy val epsilonSnapshot: Vector[(AutomatonState, AutomatonState)] =
    epsilonTransitions.toVector

  /**
   * Source index over the epsilon snapshot, used for source-local traversal.
   */
  private lazy val epsilonSourceIndex
    : Map[AutomatonState, Vector[AutomatonState]] =
    epsilonSnapshot
      .groupMap(_._1)(_._2)
      .view
      .mapValues(_.toVector)
      .toMap

  private[Valbetec] final def epsilonSuccessorsFrom(
      state: AutomatonState): Vector[AutomatonState] =
    epsilonSourceIndex.getOrElse(state, Vector.empty[AutomatonState])

  private lazy val orderedEpsilonClosureIndex
    : Map[AutomatonState, Vector[AutomatonState]] =
    // An empty map means "no epsilon edges"; callers treat a missing or empty entry as the state
    // itself.
    if (epsilonSnapshot.isEmpty) Map.empty
    else
      states.iterator.map { root =>
        // Insertion order keeps the root first, followed by states in depth-first discovery order.
        val seen = mutable.LinkedHashSet(root)
        val stack = mutable.Stack(root)
        while (stack.nonEmpty) {
          val state = stack.pop()
          for (next <- epsilonSuccessorsFrom(state) if seen.add(next))
            stack.push(next)
        }
        root -> seen.toVector
      }.toMap

  private[Valbetec] final def epsilonClosureFrom(
      state: AutomatonState): Vector[AutomatonState] =
    if (orderedEpsilonClosureIndex.isEmpty) Vector(state)
    else orderedEpsilonClosureIndex.getOrElse(state, Vector(state))

  private[Valbetec] final lazy val forwardEpsilonClosure
    : Map[AutomatonState, Set[AutomatonState]] =
    orderedEpsilonClosureIndex.view.mapValues(_.toSet).toMap

  /**
   * Saturate a state set under epsilon predecessors: adds every state whose
   * forward epsilon closure reaches one of the targets.
   */
  private[Valbetec] final def epsilonExpandTargets(
      targets: Set[AutomatonState]): Set[AutomatonState] = {
    val closure = forwardEpsilonClosure
    if (closure.isEmpty) targets
    else
      // Only states from `states` are scanned; `targets` are kept even if absent there. Example:
      // edges a→b and b→c with targets {c} give {a, b, c}.
      states.iterator.filter { state =>
        closure.getOrElse(state, Set(state)).exists(targets.contains)
      }.toSet.union(targets)
  }

  def labels: Seq[Label] = transitionSnapshot.map(_._2).distinct

  def isDeterministic: Boolean

  /**
   * `distinct` keeps first occurrences, so transition endpoints come first and the initial state
   * is last. The initial state is always present, even with no edges.
   */
  private lazy val stateSnapshot: Vector[AutomatonState] = {
    val inTransitions =
      transitionSnapshot.iterator.flatMap { case (src, _, dst) => Iterator(src, dst) }
    val inEpsilon =
      epsilonSnapshot.iterator.flatMap { case (src, dst)       => Iterator(src, dst) }

    (inTransitions ++ inEpsilon ++ finalStates.iterator ++ Iterator(initialState))
      .toVector
      .distinct
  }

  def states: Seq[AutomatonState] = stateSnapshot

  def parameters: Seq[NamedVariable]

  /** Check whether the automaton accepts a word over concrete characters.
    *
    * @param word The word as characters, in order.
    * @return true if the automaton has at least one accepting run on the word.
    */
  def accepts(word: Seq[Character]): Boolean

  def acceptsWithWitness(word: Seq[Character]): Option[Witness[Label, ParamValue]]

  final def materializeAcceptedRun(
      run: SymbolicRunWitness[Label, Character, ParamValue])
    : Either[CharacterDecodingFailure[Label], Seq[Character]] = {
    // Reference equality: a run from another instance fails with IllegalArgumentException.
    require(run.origin eq acceptedRunOrigin,
      "accepted run belongs to a different automaton")
    run.runModel match {
      case Some(model) =>
        // There must be one model symbol per consuming edge; a mismatch throws instead of
        // returning Left.
        if (model.symbols.length == run.edges.length) Right(model.symbols)
        else
          throw new IllegalStateException(
            s"solver returned ${model.symbols.length} symbols for ${run.edges.length} consuming edges")

      case None =>
        // Without a solver model, only a run without edges can be decoded.
        run.edges.headOption match {
          case None =>
            Right(Vector.empty)
          case Some(edge) =>
            // Without a model, the first consuming edge is reported as the failing step 0.
            Left(CharacterDecodingFailure(
              step = 0,
              label = edge.label,
              freshenedLabel = run.freshenedLabels.head
            ))
        }
    }
  }

  def acceptedRun
    : Option[SymbolicRunWitness[Label, Character, ParamValue]]
}
