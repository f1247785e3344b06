package Valbetec.internal.automata

import Valbetec.model.{AutomatonState, OctoPA}
import Valbetec.spi.{GuardTheory, RunModel, Solver}

import scala.collection.mutable
import scala.util.Using

/** Symbolic witness search over automaton graphs.
  *
  * The module covers three steps:
  *   - exact epsilon elimination over the automaton graph,
  *   - reverse-distance-to-final precomputation, and
  *   - depth-first witness search with inline solver pruning.
  *
  * Callers supply how labels are freshened for each consuming step of a path.
  */
private[Valbetec] object SymbolicSearch {
  /**
   * Tracks how many scopes this wrapper pushed so that close() can pop exactly those and leave the
   * solver at its starting depth.
   */
  final private[automata] class SolverScopes(
      solver: Solver[?, ?, ?]
  ) extends AutoCloseable {
    private var openScopes = 0

    def push(): Unit = {
      solver.push()
      openScopes += 1
    }

    def pop(): Unit = {
      // The count drops before the solver call, so a pop that throws is not retried and the
      // close() loop always ends.
      openScopes -= 1
      solver.pop()
    }

    override def close(): Unit = {
      var failure = Option.empty[Throwable]
      while (openScopes > 0) {
        try pop()
        catch {
          case error: Throwable =>
            failure match {
              // The first failure is rethrown and later distinct ones are attached to it; Java
              // forbids a throwable suppressing itself, hence the identity check.
              case Some(previous) if previous ne error =>
                previous.addSuppressed(error)
              case Some(_) =>
              case None =>
                failure = Some(error)
            }
        }
      }
      failure.foreach(throw _)
    }
  }

  /** Quotient-free graph data after exact epsilon elimination.
    *
    * `reverseAdj` and `outgoing` already include epsilon-lifted consuming edges. `initialState`
    * records the forward start state of the prepared graph.
    */
  final case class PreparedGraph[Label](
      initialState: AutomatonState,
      reverseAdj: Map[AutomatonState, Vector[AutomatonState]],
      outgoing: Map[AutomatonState, Vector[(Label, AutomatonState)]]
  )

  /** A prepared search instance bound to a specific start/final-state pair. */
  final case class PreparedSearch[Label](
      graph: PreparedGraph[Label],
      initialState: AutomatonState,
      finals: Set[AutomatonState],
      canReachFinal: Set[AutomatonState],
      distanceToFinal: Map[AutomatonState, Int]
  )

  /** A witness path together with its consuming edge labels, their freshened per-step forms and,
    * when captured, the model returned by the satisfiable solver call on the accepting path.
    */
  final case class DetailedWitness[Label, Character, Param](
      states: Vector[AutomatonState],
      edgeLabels: Vector[Label],
      freshenedLabels: Vector[Label],
      model: Option[RunModel[Character, Param]]
  )

  /** Perform exact epsilon elimination over an OctoPA graph.
    *
    * This keeps only non-empty edges, computes epsilon-lifted predecessors and successors, and
    * returns the resulting graph starting at the automaton's initial state.
    */
  def prepareGraph[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
  )(using
      ba: GuardTheory[Label, Character, Param],
  ): PreparedGraph[Label] = {
    val validTransitions = aut.transitions.collect {
      case (from, label, to) if !ba.isEmpty(label) => (from, label, to)
    }
    val closure = aut.forwardEpsilonClosure

    def closureOf(s: AutomatonState): Set[AutomatonState] =
      // With no closure data, each state's closure is just itself, so edges stay as they are.
      if (closure.isEmpty) Set(s) else closure.getOrElse(s, Set(s))

    val liftedEdges =
      if (closure.isEmpty) validTransitions
      else {
        val bySrc = validTransitions.groupBy(_._1)
        // State p gets every non-empty consuming edge of each state in its closure: if p reaches q
        // by epsilon and q has edge a to r, p gets (p, a, r).
        for {
          p <- aut.states.iterator
          q <- closureOf(p).iterator
          (_, lbl, to) <- bySrc.getOrElse(q, Seq.empty).iterator
        } yield (p, lbl, to)
      }.toSeq

    val reverseAdj = liftedEdges
      .groupBy(_._3)
      .view
      .mapValues(_.map(_._1).toVector)
      .toMap
    val outgoing = liftedEdges
      .groupBy(_._1)
      .view
      .mapValues(_.map { case (_, label, to) => (label, to) }.toVector)
      .toMap
    PreparedGraph(
      initialState = aut.initialState,
      reverseAdj = reverseAdj,
      outgoing = outgoing,
    )
  }

  /** Precompute which states can still reach the provided final-state set and their exact distance.
    */
  def prepareSearch[Label](
      graph: PreparedGraph[Label],
      finals: Set[AutomatonState],
  ): PreparedSearch[Label] = {
    // Breadth-first search over reversed edges, so each distance is the fewest consuming edges to
    // a final state: finals 0, their direct predecessors 1.
    val distanceToFinal = mutable.Map.empty[AutomatonState, Int]
    val queue = mutable.Queue.empty[AutomatonState]

    finals.foreach { state =>
      if (!distanceToFinal.contains(state)) {
        distanceToFinal(state) = 0
        queue.enqueue(state)
      }
    }

    while (queue.nonEmpty) {
      val state = queue.dequeue()
      val dist = distanceToFinal(state)
      graph.reverseAdj.getOrElse(state, Vector.empty).foreach { prev =>
        if (!distanceToFinal.contains(prev)) {
          distanceToFinal(prev) = dist + 1
          queue.enqueue(prev)
        }
      }
    }

    PreparedSearch(
      graph = graph,
      initialState = graph.initialState,
      finals = finals,
      canReachFinal = distanceToFinal.keySet.toSet,
      distanceToFinal = distanceToFinal.toMap,
    )
  }

  /** Search for one symbolic witness path that reaches a final state and remains solver-consistent.
    */
  def findWitness[Label, Character, Param](
      prepared: PreparedSearch[Label],
      freshen: (Label, Int) => Label,
      solver: Solver[Label, Character, Param],
  ): Option[Vector[AutomatonState]] =
    findWitnessInternal(
      prepared = prepared,
      freshen = freshen,
      solver = solver,
      captureModel = false,
    ).map(_.states)

  /** Search for one symbolic witness together with one concrete consuming-label trace. */
  def findWitnessDetailed[Label, Character, Param](
      prepared: PreparedSearch[Label],
      freshen: (Label, Int) => Label,
      solver: Solver[Label, Character, Param],
  ): Option[DetailedWitness[Label, Character, Param]] =
    findWitnessInternal(
      prepared = prepared,
      freshen = freshen,
      solver = solver,
      captureModel = true,
    )

  private def findWitnessInternal[Label, Character, Param](
      prepared: PreparedSearch[Label],
      freshen: (Label, Int) => Label,
      solver: Solver[Label, Character, Param],
      captureModel: Boolean,
  ): Option[DetailedWitness[Label, Character, Param]] = {
    // Returns None without touching the solver when no final state is reachable.
    if (!prepared.canReachFinal.contains(prepared.initialState)) return None

    Using.resource(new SolverScopes(solver)) { scopes =>
      val orderedOutgoingCache =
        mutable.Map.empty[AutomatonState, Vector[(Label, AutomatonState)]]

      def orderedOutgoing(
          state: AutomatonState
      ): Vector[(Label, AutomatonState)] =
        // Edges into states that cannot reach a final are dropped, and the rest are tried
        // nearest-to-final first, with state id breaking ties so the order is deterministic.
        orderedOutgoingCache.getOrElseUpdate(
          state,
          prepared.graph.outgoing
            .getOrElse(state, Vector.empty)
            .collect {
              case edge @ (_, next) if prepared.canReachFinal.contains(next) => edge
            }
            .sortBy { case (_, next) =>
              (
                prepared.distanceToFinal.getOrElse(next, Int.MaxValue),
                next.id,
              )
            },
        )

      final case class Frame(
          state: AutomatonState,
          outgoing: Iterator[(Label, AutomatonState)],
      )

      // path always holds one more state than edgeLabels and freshenedLabels, which stay the same
      // length.
      val path = mutable.ArrayBuffer(prepared.initialState)
      val edgeLabels = mutable.ArrayBuffer.empty[Label]
      val freshenedLabels = mutable.ArrayBuffer.empty[Label]
      var leafModel = Option.empty[RunModel[Character, Param]]
      // Keyed by label and step index, so a label freshened again at the same depth after
      // backtracking gives the same result.
      val freshenCache = mutable.HashMap.empty[(Label, Int), Label]
      val frames = mutable.ArrayBuffer(
        Frame(prepared.initialState, orderedOutgoing(prepared.initialState).iterator)
      )
      // States on the current path are never re-entered, so witnesses are simple paths and cycles
      // cannot loop the search.
      val onStack = mutable.HashSet(prepared.initialState)
      var accepted = false

      def backtrack(): Unit = {
        onStack -= frames.last.state
        frames.dropRightInPlace(1)
        // The root frame has no edge and no pushed scope, so only non-root frames undo a step.
        if (frames.nonEmpty) {
          path.dropRightInPlace(1)
          edgeLabels.dropRightInPlace(1)
          freshenedLabels.dropRightInPlace(1)
          scopes.pop()
        }
      }

      // Depth-first search: every edge on the current path holds one open solver scope.
      while (frames.nonEmpty && !accepted) {
        val current = frames.last
        if (prepared.finals.contains(current.state)) {
          // A final state is never expanded further; if the full path is unsatisfiable the search
          // backtracks.
          accepted = solver.checkSat()
          if (accepted && captureModel) {
            val model = solver.model
            model.foreach { runModel =>
              // The model must give one symbol per consuming edge on the path.
              if (runModel.symbols.length != edgeLabels.length) {
                throw new IllegalStateException(
                  s"solver returned ${runModel.symbols.length} symbols for ${edgeLabels.length} consuming edges"
                )
              }
            }
            leafModel = model
          }
          if (!accepted) backtrack()
        } else if (!current.outgoing.hasNext) {
          backtrack()
        } else {
          val (label, next) = current.outgoing.next()
          scopes.push()
          val freshened =
            freshenCache.getOrElseUpdate(
              (label, edgeLabels.length),
              freshen(label, edgeLabels.length),
            )
          solver.assert(freshened)
          // The step is kept only if the constraints stay satisfiable and the target is not
          // already on the path; otherwise its scope and assertion are dropped.
          if (!solver.checkSat() || onStack.contains(next)) {
            scopes.pop()
          } else {
            path += next
            edgeLabels += label
            freshenedLabels += freshened
            frames += Frame(next, orderedOutgoing(next).iterator)
            onStack += next
          }
        }
      }

      if (accepted)
        Some(
          DetailedWitness(
            path.toVector,
            edgeLabels.toVector,
            freshenedLabels.toVector,
            leafModel,
          )
        )
      else None
    }
  }
}
