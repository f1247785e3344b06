/*
 * Two executable automaton variants run over a guard theory: one checks labels against characters
 * directly, the other has labels with parameters that an incremental solver must keep consistent
 * along a run. The non-parametric variant uses breadth-first search for its shortest accepted word
 * and membership witness, and subset simulation for membership; it caches emptiness and the
 * accepted word in lazy values. The parametric variant lazily builds a prepared graph and search,
 * which serve emptiness, structural emptiness and accepted runs. It answers membership with
 * depth-first backtracking that pushes one solver scope per consumed character and pops it on
 * backtrack. Every solver it spawns is closed by Using.resource when its query ends.
 */
package Valbetec.internal.automata

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.Using
import Valbetec.model.*
import Valbetec.spi.*

/**
 * Nondeterministic automaton that may contain epsilon transitions.
 * The ambient GuardTheory interprets labels and symbolic representatives.
 */
private[Valbetec] abstract class NonParametricAutomaton[Label, Character](
    override val initialState: AutomatonState,
    override val finalStates: Seq[AutomatonState],
    override val transitions: Seq[(AutomatonState, Label, AutomatonState)],
    epsTrans: Seq[(AutomatonState, AutomatonState)] = Seq.empty,
)(using val lattice: GuardTheory[Label, Character, Unit] & RepresentativeSelection[Label, Character])
    extends OctoPA[Label, Character, Unit] {

  final override val theoryOwner: TheoryOwner = lattice.theoryOwner

  override def parameters: Seq[NamedVariable] =
    // Gathers the parameters named by every transition label; distinct keeps the first occurrence,
    // so a parameter shared by several labels is listed once.
    transitions.flatMap(t => lattice.labelParams(t._2)).distinct

  override def isStructurallyEmpty: Boolean =
    // A transition counts as unusable here exactly when the theory reports its label empty.
    computeStructuralEmptiness(l => lattice.isEmpty(l))

  private lazy val acceptingStateSet = finalStates.toSet
  /**
   * Both flags are fixed on first use; accepts reads them to pick between the single-state fast
   * path and subset simulation.
   */
  private lazy val hasEpsilonTransitions = epsilonTransitions.nonEmpty
  private lazy val deterministicForTraversal = isDeterministic

  override def epsilonTransitions: Seq[(AutomatonState, AutomatonState)] = epsTrans

  /**
   * Emits consuming transitions reachable from `state`, treating epsilon edges as silent moves and
   * filtering duplicate `(label, target)` pairs introduced by epsilon closures.
   */
  private def foreachConsumingTransition(
    state: AutomatonState,
  )(consume: (Label, AutomatonState) => Unit): Unit = {
    // Without epsilon edges the direct outgoing transitions are emitted in order, with no
    // deduplication.
    if !hasEpsilonTransitions then
      val outgoing = transitionsFrom(state)
      var index = 0
      while index < outgoing.length do
        val transition = outgoing(index)
        consume(transition._2, transition._3)
        index += 1
    else
      // The insertion-ordered set keeps first-emission order and drops repeats: if two states in
      // the closure both reach C on label x, (x, C) is consumed once.
      val emitted = mutable.LinkedHashSet.empty[(Label, AutomatonState)]
      for
        source <- epsilonClosureFrom(state)
        (_, label, directTarget) <- transitionsFrom(source)
        // Targets are expanded to their epsilon closure too, so silent moves after a consuming
        // edge are folded into the emitted target.
        target <- epsilonClosureFrom(directTarget)
        if emitted.add((label, target))
      do consume(label, target)
  }

  /** Computed once on first call, reused on every subsequent call. */
  private lazy val emptinessSnapshot: Boolean = isStructurallyEmpty

  /**
   * Emptiness for this variant is the cached structural check.
   */
  override def isEmpty: Boolean = emptinessSnapshot

  /** Computed once on first call, reused on every subsequent call. */
  private lazy val acceptedWordSnapshot =
    computeAcceptedWord()

  override def acceptedRun: Option[SymbolicRunWitness[Label, Character, Unit]] =
    // Wraps the cached shortest word as a run; the model pairs the concrete characters with the
    // Unit parameter value.
    acceptedWordSnapshot.map: (word, acceptedWitness) =>
      SymbolicRunWitness(
        acceptedWitness.states,
        acceptedWitness.edges,
        acceptedWitness.edges.map(_.label),
        Some(RunModel(word.toVector, ())),
        origin = acceptedRunOrigin,
      )

  /** Breadth-first search for a shortest accepted word, represented as a concrete run. */
  private def computeAcceptedWord(): Option[(Seq[Character], Witness[Label, Unit])] =
    val finals = acceptingStateSet
    val queue = mutable.Queue(initialState)
    // The initial state is seeded as seen and never gets a predecessor entry, which is what ends
    // the backward walk in acceptedResult.
    val seen = mutable.HashSet(initialState)
    val predecessor = mutable.HashMap.empty[AutomatonState, (AutomatonState, Label, Character)]

    def closureOf(s: AutomatonState) = epsilonClosureFrom(s)

    // True if any state in `s`'s epsilon closure is a final state.
    def isAccepting(s: AutomatonState): Boolean =
      if hasEpsilonTransitions then closureOf(s).exists(finals.contains)
      else finals.contains(s)

    // Reconstructs the shortest accepted word from the BFS predecessor map.
    def acceptedResult(end: AutomatonState): Option[(Seq[Character], Witness[Label, Unit])] =
      val reversedStates: ArrayBuffer[AutomatonState] = ArrayBuffer(end)
      val reversedEdges: ArrayBuffer[PathEdge[Label]] = ArrayBuffer.empty
      val reversedWord: ArrayBuffer[Character] = ArrayBuffer.empty
      var cursor = end
      // Walks predecessors back to the initial state; each predecessor was discovered before its
      // child, so the walk ends. For an accepting initial state the loop does not run and the word
      // is empty.
      while cursor != initialState do
        val (parent, label, symbol) = predecessor(cursor)
        reversedStates += parent
        reversedEdges += PathEdge(parent, label, cursor)
        reversedWord += symbol
        cursor = parent
      val states = reversedStates.reverseIterator.toVector
      val edges = reversedEdges.reverseIterator.toVector
      val word = reversedWord.reverseIterator.toVector
      Some((word, Witness(states, edges, None)))

    while queue.nonEmpty do
      val state = queue.dequeue()
      // Acceptance is tested at dequeue time in BFS order, so the first accepting state has the
      // fewest consuming transitions; epsilon moves cost nothing.
      if isAccepting(state) then
        return acceptedResult(state)

      foreachConsumingTransition(state): (label, target) =>
        if !seen.contains(target) then
          // A target is marked seen only once a representative character exists, so an empty label
          // never blocks reaching the same target through another label.
          lattice.chooseWitness(label) match
            case Some(symbol) =>
              seen += target
              predecessor += target -> (state, label, symbol)
              queue.enqueue(target)
            case None =>
              // A missing representative is allowed only for an empty label; otherwise selection
              // and emptiness disagree and the search fails loudly.
              if !lattice.isEmpty(label) then
                throw new IllegalStateException(
                  s"RepresentativeSelection returned None for non-empty label $label",
                )

    None

  override def accepts(w: Seq[Character]): Boolean =
    val symbols = w.iterator
    // Fast path: follows the first outgoing transition whose label accepts the character.
    if !hasEpsilonTransitions && deterministicForTraversal then
      var current = initialState
      var alive = true
      while symbols.hasNext && alive do
        val character = symbols.next()
        val outgoing = transitionsFrom(current)
        var matched = false
        var target = current
        var index = 0
        while index < outgoing.length && !matched do
          val transition = outgoing(index)
          if lattice.acceptsCharacter(transition._2, character) then
            target = transition._3
            matched = true
          index += 1
        current = target
        // When no transition matched, the run is dead; the loop stops and the word is rejected.
        alive = matched
      alive && acceptingStateSet.contains(current)
    else
      // Subset simulation over sets of current states, starting from the closure of the initial
      // state when epsilon edges exist.
      var current = mutable.LinkedHashSet.empty[AutomatonState]
      if hasEpsilonTransitions then current ++= epsilonClosureFrom(initialState)
      else current += initialState
      var next = mutable.LinkedHashSet.empty[AutomatonState]
      while symbols.hasNext && current.nonEmpty do
        val character = symbols.next()
        // The buffer is cleared before each refill because it holds the previous step's states
        // after the swap below.
        next.clear()
        current.foreach: state =>
          transitionsFrom(state).foreach:
            case (_, label, target) =>
              if lattice.acceptsCharacter(label, character) then
                if hasEpsilonTransitions then next ++= epsilonClosureFrom(target)
                else next += target
        // Swapping the two sets reuses their storage instead of allocating a new set per
        // character.
        val previous = current
        current = next
        next = previous
      // An empty current set ends the loop early and rejects, because no state remains.
      current.exists(acceptingStateSet)

  override def acceptsWithWitness(w: Seq[Character]): Option[Witness[Label, Unit]] =
    // Frontier entry for BFS witness search.
    final case class Node(
        state: AutomatonState,
        index: Int,
        states: Vector[AutomatonState],
        edges: Vector[PathEdge[Label]],
    )

    def closureOf(state: AutomatonState) = epsilonClosureFrom(state)

    val word = w.toIndexedSeq
    val finals = finalStates.toSet
    val queue = mutable.Queue(Node(initialState, 0, Vector(initialState), Vector.empty))
    // Seen is keyed by (state, position), so a state revisited at a different position in the word
    // is still explored.
    val seen = mutable.Set((initialState, 0))

    while queue.nonEmpty do
      val node = queue.dequeue()
      // With the whole word consumed, the node accepts if its epsilon closure contains a final
      // state; otherwise it is dropped.
      if node.index == word.length then
        if closureOf(node.state).exists(finals) then
          return Some(Witness(node.states, node.edges, None))
      else
        val character = word(node.index)
        foreachConsumingTransition(node.state): (label, target) =>
          if lattice.acceptsCharacter(label, character) then
            val key = (target, node.index + 1)
            if seen.add(key) then
              queue.enqueue(
                Node(
                  state = target,
                  index = node.index + 1,
                  states = node.states :+ target,
                  edges = node.edges :+ PathEdge(node.state, label, target),
                ),
              )
    None
}

/**
 * Parametric automaton: labels carry symbolic parameters tracked by a solver spawned from the theory.
 */
private[Valbetec] final class ParametricAutomaton[Label, Character, ParamValue](
    override val initialState: AutomatonState,
    override val finalStates: Seq[AutomatonState],
    override val transitions: Seq[(AutomatonState, Label, AutomatonState)],
    override val epsilonTransitions: Seq[(AutomatonState, AutomatonState)] = Seq.empty,
)(using val lattice: GuardTheory[Label, Character, ParamValue] & PathSolverFactory[Label, Character, ParamValue])
    extends OctoPA[Label, Character, ParamValue] {

  final override val theoryOwner: TheoryOwner = lattice.theoryOwner

  override def parameters: Seq[NamedVariable] =
    transitions.flatMap(t => lattice.labelParams(t._2)).distinct

  // -- Prepared search ----------------------------------------------------

  private lazy val preparedGraph: SymbolicSearch.PreparedGraph[Label] =
    SymbolicSearch.prepareGraph(this)

  private lazy val preparedSearch: SymbolicSearch.PreparedSearch[Label] =
    // The search is built over the prepared graph, with the final states passed through
    // epsilonExpandTargets as its targets.
    SymbolicSearch.prepareSearch(preparedGraph, epsilonExpandTargets(finalStates.toSet))

  // -- Emptiness ----------------------------------------------------------

  /** Computed once on first call, reused on every subsequent call. */
  private lazy val exactEmptinessResult: Boolean =
    // Exact emptiness holds iff the symbolic search with a fresh solver finds no witness; computed
    // once.
    Using.resource(lattice.spawnSolver()): solver =>
      SymbolicSearch
        .findWitness(preparedSearch, lattice.freshenCurrent, solver)
        .isEmpty

  /** Fast pre-check: true when no final state is structurally reachable from the initial state. */
  override def isStructurallyEmpty: Boolean =
    // Structural emptiness is read from the prepared search's reachability set and involves no
    // solver.
    !preparedSearch.canReachFinal.contains(preparedSearch.initialState)

  /**
   * Deterministic when there are no epsilon transitions and the labels of any two
   * transitions leaving the same state have an empty meet.
   */
  def isDeterministic: Boolean =
    // Any epsilon edge makes the automaton non-deterministic. Each pair i < j of sibling
    // transitions is checked once, and a meet of None counts as disjoint.
    if epsilonTransitions.nonEmpty then false
    else
      states.forall: state =>
        val outs = transitionsFrom(state)
        outs.indices.forall: i =>
          ((i + 1) until outs.length).forall: j =>
            val l1 = outs(i)._2
            val l2 = outs(j)._2
            lattice.meet(l1, l2).forall(lattice.isEmpty)

  def isEmpty: Boolean = exactEmptinessResult

  override def acceptedRun: Option[SymbolicRunWitness[Label, Character, ParamValue]] =
    // Not cached: each call spawns a new solver and repeats the search.
    Using.resource(lattice.spawnSolver()): solver =>
      SymbolicSearch.findWitnessDetailed(preparedSearch, lattice.freshenCurrent, solver)
        .map: detailed =>
          // Consecutive state pairs are zipped with the edge labels: states [s0, s1, s2] with
          // labels [a, b] give edges s0 -a-> s1 and s1 -b-> s2.
          val edges = detailed.states
            .sliding(2)
            .zip(detailed.edgeLabels)
            .map: (statesPair, label) =>
              PathEdge(statesPair.head, label, statesPair(1))
            .toVector
          SymbolicRunWitness(
            detailed.states,
            edges,
            detailed.freshenedLabels,
            detailed.model,
            origin = acceptedRunOrigin,
          )

  // -- Word acceptance ----------------------------------------------------

  def accepts(w: Seq[Character]): Boolean =
    Using.resource(lattice.spawnSolver()): solver =>
      Using.resource(new SymbolicSearch.SolverScopes(solver)): scopes =>
        // DFS frame: pending (label, target) pairs reachable through the epsilon closure.
        final case class Frame(index: Int, accepting: Boolean, outgoing: Iterator[(Label, AutomatonState)])

        val word = w.toIndexedSeq
        val finals = finalStates.toSet

        // The frame's iterator lazily walks every transition leaving the epsilon closure, so
        // sibling choices are tried one at a time on backtrack.
        def frameOf(current: AutomatonState, index: Int): Frame =
          val reachable = epsilonClosureFrom(current)
          Frame(
            index = index,
            accepting = reachable.exists(finals.contains),
            outgoing = reachable.iterator.flatMap { state =>
              transitionsFrom(state).iterator.map:
                case (_, label, to) => (label, to)
            },
          )

        val frames = ArrayBuffer(frameOf(initialState, 0))

        // Only non-root frames were opened with a scope push, so a scope is popped only when a
        // frame remains after dropping one.
        def backtrack(): Unit =
          frames.dropRightInPlace(1)
          if frames.nonEmpty then scopes.pop()

        var accepted = false
        while frames.nonEmpty && !accepted do
          val current = frames.last
          // At the end of the word the frame's accepting flag decides; a non-accepting end
          // backtracks to try siblings.
          if current.index == word.length then
            accepted = current.accepting
            if !accepted then backtrack()
          else if !current.outgoing.hasNext then
            backtrack()
          else
            val (label, to) = current.outgoing.next()
            // The label is narrowed to the current character; None or an empty restriction skips
            // this transition without touching the solver.
            lattice.restrictToCharacter(label, word(current.index)) match
              case Some(restricted) if !lattice.isEmpty(restricted) =>
                scopes.push()
                // Assertions accumulate along the path, so parameter values must satisfy every
                // restricted label used so far.
                solver.assert(restricted)
                if solver.checkSat() then frames += frameOf(to, current.index + 1)
                else scopes.pop()
              case _ => ()
        accepted

  override def acceptsWithWitness(w: Seq[Character]): Option[Witness[Label, ParamValue]] =
    Using.resource(lattice.spawnSolver()): solver =>
      Using.resource(new SymbolicSearch.SolverScopes(solver)): scopes =>
        // DFS frame: pending transitions reachable through the epsilon closure.
        final case class Frame(
            index: Int,
            accepting: Boolean,
            outgoing: Iterator[(AutomatonState, Label, AutomatonState)],
        )

        val word = w.toIndexedSeq
        val finals = finalStates.toSet
        // States and edges mirror the frame stack: one state per frame and one edge fewer.
        val states = ArrayBuffer(initialState)
        val edges = ArrayBuffer.empty[PathEdge[Label]]

        def witnessFrame(current: AutomatonState, index: Int): Frame =
          val reachable = epsilonClosureFrom(current)
          Frame(
            index = index,
            accepting = reachable.exists(finals.contains),
            outgoing = reachable.iterator.flatMap(transitionsFrom),
          )

        val frames = ArrayBuffer(witnessFrame(initialState, 0))

        def backtrackWitness(): Unit =
          frames.dropRightInPlace(1)
          // The root frame keeps the initial state in the path; deeper frames remove their state,
          // edge and scope together.
          if frames.nonEmpty then
            states.dropRightInPlace(1)
            edges.dropRightInPlace(1)
            scopes.pop()

        var result: Option[Witness[Label, ParamValue]] = None
        while frames.nonEmpty && result.isEmpty do
          val current = frames.last
          if current.index == word.length then
            if current.accepting then
              // The model is read from a final satisfiability check; the assignment is None when
              // that check fails or the solver gives no model.
              val assignment = if solver.checkSat() then
                solver.model.map(_.environment)
              else None
              result = Some(Witness(states.toVector, edges.toVector, assignment))
            else backtrackWitness()
          else if !current.outgoing.hasNext then
            backtrackWitness()
          else
            val (from, label, to) = current.outgoing.next()
            lattice.restrictToCharacter(label, word(current.index)) match
              case Some(restricted) if !lattice.isEmpty(restricted) =>
                scopes.push()
                solver.assert(restricted)
                if solver.checkSat() then
                  edges += PathEdge(from, label, to)
                  states += to
                  frames += witnessFrame(to, current.index + 1)
                else scopes.pop()
              case _ => ()

        result
}
